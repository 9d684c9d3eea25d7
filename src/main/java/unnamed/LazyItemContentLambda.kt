/*
 * Draws one row of a lazy list: the item at the given index becomes a clickable list item with a
 * divider under it, and its click handler captures the shared scroll, selection and toggle states.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/** Content of one lazy list row: a clickable list item followed by a divider. */
class LazyItemContentLambda(
    val items: List<FileItem>,
    val scope: CoroutineScope,
    val selectedIndex: Int,
    val scrollState: ScrollState,
    val expandedState: MutableState<Boolean>,
    val checkedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val item = items[index]
        ListItem(
            headlineContent = ItemContent(item),
            modifier = Modifier.clickable(
                onClick = remember(this.scope, selectedIndex, scrollState, item) {
                    // Reused until the scope, selected index, scroll state or item changes; the
                    // two MutableState values are captured but are not keys.
                    ItemClick(item, expandedState, this.scope, checkedState, selectedIndex, scrollState)
                }
            ),
        )
        HorizontalDivider()
    }
}
