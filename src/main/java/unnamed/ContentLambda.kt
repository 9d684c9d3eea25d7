/*
 * Routes one composable entry point to three private bodies by kind: kind 0 treats the captured
 * value as a version string and the argument as padding values, kind 1 treats them as a label and
 * a row scope, and any other kind treats the captured value as a settings state. The casts are
 * unchecked, so a captured value or argument of the wrong type for the chosen kind throws
 * ClassCastException during composition.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.R
import fi.welvolio.hideit.ui.settings.SettingsUiState

/**
 * Composable content selected by [kind]: the about screen body, a keypad key label
 * or the PIN button label.
 */
public class ContentLambda(
    private val captured: Any?,
    private val kind: Int
) {

    /**
     * Compose calls this with whatever its slot supplies; captured and kind are set at
     * construction, so one instance renders the same body on every call.
     */
    @Composable
    public operator fun invoke(
        argument: Any?
    ) {
        // Any kind other than 0 or 1 falls through to the PIN label, so kind 2 and kind -1 both
        // render it.
        when (kind) {

            0 -> AboutContent(
                captured as String,
                argument as PaddingValues
            )

            1 -> KeypadLabel(
                captured as String,
                argument as RowScope
            )

            else -> PinLabel(
                captured as State<*>,
                argument as RowScope
            )
        }
    }
}

/**
 * The caller's padding is applied before the extra 32 dp, so the column first clears whatever
 * insets are passed in and then adds its own margin.
 */
@Composable
private fun AboutContent(
    version: String,
    paddingValues: PaddingValues
) {
    // Fills the available space and centers its children on both axes, so the whole group sits in
    // the middle of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(
                id = R.drawable.hideit
            ),
            contentDescription = "HideIt logo",
            modifier = Modifier.size(120.dp)
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "HideIt",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The version string follows a fixed prefix, so "1.2" is shown as "Version 1.2".
        Text(
            text = "Version $version",
            style = MaterialTheme.typography.bodyMedium
        )

        Text(
            text = "Built 2026-07-31 17:37 UTC",
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(modifier = Modifier.height(24.dp))

        // The blank line splits the description into two centered paragraphs.
        Text(
            text = "Secure viewer for .sal encrypted files.\n\nOpen a .sal file from another app to decrypt and read it.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun KeypadLabel(
    label: String,
    rowScope: RowScope
) {
    Text(
        text = label,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The rowScope parameter only mirrors the slot signature and is not read here.
 */
@Composable
private fun PinLabel(
    state: State<*>,
    rowScope: RowScope
) {
    // Reading state.value during composition makes this label recompose when the state changes; a
    // value that is not a SettingsUiState throws ClassCastException.
    val settingsState = state.value as SettingsUiState

    // hasPin true shows "Change PIN", and false shows "Set PIN".
    Text(
        text = if (settingsState.hasPin) {
            "Change PIN"
        } else {
            "Set PIN"
        }
    )
}
