/*
 * Draws the trailing actions of a find bar in a row: a match counter, previous and next buttons
 * that call FindController, and a dismiss button. The match list and current index are read from
 * State, so the row recomposes when either changes.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FindBarActions(
    val controller: FindController,
    val matches: State<List<Any?>>,
    val currentMatch: State<Int>,
    val state: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Shows "current/total" only while there are matches
        if (matches.value.isNotEmpty()) {
            // currentMatch counts from zero, so index 0 of 5 matches shows "1/5".
            Text(
                text = "${currentMatch.value + 1}/${matches.value.size}",
                modifier = Modifier.padding(end = 4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        IconButton(
            onClick = controller::previousMatch,
            enabled = matches.value.size > 1,
            content = FindBarIcons.previousMatch,
        )
        IconButton(
            onClick = controller::nextMatch,
            enabled = matches.value.size > 1,
            content = FindBarIcons.nextMatch,
        )
        IconButton(
            onClick = remember(controller) { DigitClickHandler(0, controller, state) },
            content = FindBarIcons.dismiss,
        )
    }
}
