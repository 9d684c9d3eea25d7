/*
 * Draws a password-entry screen, a settings screen and a row of font-family buttons through one
 * three-argument function object, whose integer variant picks which body is drawn. invoke builds a
 * composable content lambda that casts the captured value, the view model and the argument to the
 * types that variant expects. It then calls that lambda with the Composer and flags passed as its
 * second and third arguments. Each body reads its UI state through the given State and sends every
 * user action to the view model as a callback. Both screens compose a PinDialog while the state's
 * dialog flag is set.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import fi.welvolio.hideit.shared.storage.PasswordRepository
import fi.welvolio.hideit.ui.password.PasswordUiState
import fi.welvolio.hideit.ui.password.PasswordViewModel
import fi.welvolio.hideit.ui.pin.PinDialog
import fi.welvolio.hideit.ui.settings.SettingsUiState
import fi.welvolio.hideit.ui.settings.SettingsViewModel

/**
 * All four constructor values are fixed per instance, so an instance always draws the same body:
 * variant 0 the password screen, 1 the settings screen, any other value the font buttons.
 * Implementing Function3 lets a caller invoke it as argument, Composer and Int flags.
 */
class ScreenLambda(val captured: Any?, val callbacks: ViewModel, val uiState: State<*>, val variant: Int) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Casts are unchecked. Variant 0 needs a PasswordRepository, a PasswordViewModel and PaddingValues.
     * Variant 1 needs a PasswordRepository, a SettingsViewModel and PaddingValues. Other variants need a list of
     * string pairs, a SettingsViewModel and a SingleChoiceSegmentedButtonRowScope. A mismatch throws
     * ClassCastException on invoke.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        // Compiled composable lambdas take the argument, the caller's Composer and its change flags
        val content: @Composable (Any?) -> Unit = { argument -> when (variant) { 0 -> { val passwordRepository = captured as PasswordRepository; val viewModel = callbacks as PasswordViewModel; val padding = argument as PaddingValues; PasswordContent(padding = padding, passwordRepository = passwordRepository, viewModel = viewModel, state = uiState as State<PasswordUiState>) }
            // The argument is the padding the enclosing layout gives its content;
            // renderSettingsContent applies it before its own 24 and 16 dp padding, so the two add
            // up.
            1 -> renderSettingsContent(padding = argument as PaddingValues, passwordRepository = captured as PasswordRepository, viewModel = callbacks as SettingsViewModel, uiState = uiState as State<SettingsUiState>)
            else -> { val list = captured as List<Pair<String, String>>; val viewModel = callbacks as SettingsViewModel; val scope = argument as SingleChoiceSegmentedButtonRowScope; scope.FontFamilyButtons(list = list, viewModel = viewModel, uiState = uiState as State<SettingsUiState>) } } }
        (content as ComposableLambda)(p1, p2 as Composer, p3 as Int)
    }

@Composable
    private fun SingleChoiceSegmentedButtonRowScope.FontFamilyButtons(list: List<Pair<String, String>>, viewModel: SettingsViewModel, uiState: State<SettingsUiState>) {
        list.forEachIndexed { index, entry ->
            val (label, text) = entry
            // Selection is exact string equality, so a fontFamily that matches no key leaves every
            // button unselected.
            val selected = uiState.value.fontFamily == label
            SegmentedButton(
                selected = selected,
                onClick = { viewModel.onFontFamilyChanged(label) },
                shape = SegmentedButtonDefaults.itemShape(index, list.size),
                label = { Text(text) }
            ) }
    }

/**
 * Lays out the file name, a masked password field, an optional error line, a remember checkbox and
 * an Open button, with a spinner over them while loading. Pressing Done on the keyboard and
 * tapping the button both call openFile.
 */
@Composable
    private fun PasswordContent(
        padding: PaddingValues,
        passwordRepository: PasswordRepository,
        viewModel: PasswordViewModel,
        state: State<PasswordUiState>
    ) {
        // The Box lets the spinner, composed after the Column, sit on top of it and centre in the
        // padded area.
        Box(
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = state.value.fileName,
                    style = MaterialTheme.typography.titleMedium
                )

                // The field is controlled: each keystroke goes to onPasswordChanged and the shown
                // text is state.password, so the text changes only once the view model updates the
                // state.
                OutlinedTextField(
                    value = state.value.password,
                    onValueChange = { viewModel.onPasswordChanged(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    isError = state.value.errorMessage != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { viewModel.openFile() }),
                    singleLine = true
                )

                // This uses the same condition as isError above, so the red field outline and the
                // message appear and disappear together.
                if (state.value.errorMessage != null) {
                    Text(
                        text = state.value.errorMessage!!,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // checked comes from savePassword, so a tap shows a change only after
                    // onSavePasswordChanged updates the state.
                    Checkbox(
                        checked = state.value.savePassword,
                        onCheckedChange = { viewModel.onSavePasswordChanged(it) }
                    )
                    Text("Remember password (requires PIN)")
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Disabled while isLoading, so repeated taps during a load do not call openFile
                // again.
                Button(
                    onClick = { viewModel.openFile() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.value.isLoading
                ) {
                    Text("Open file")
                }
            }

            if (state.value.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }

        // Placed outside the Box, so padding does not affect it. It is composed whenever
        // showPinDialog is true, and nothing here resets that flag.
        if (state.value.showPinDialog) {
            // The dialog receives the repository and pinMode, and both of its outcomes are routed
            // back to the view model.
            PinDialog(
                repository = passwordRepository,
                mode = state.value.pinMode,
                onSuccess = { viewModel.onPinSuccess() },
                onDismiss = { viewModel.onPinDismissed() }
            )
        }
    }

/**
 * The modifier order matters: the parent padding and the 24 and 16 dp padding come before
 * verticalScroll, so they stay outside the scrolling viewport while the column scrolls inside
 * them. The PinDialog is composed after the Column, at the same level.
 */
@Composable private fun renderSettingsContent(padding: PaddingValues, passwordRepository: PasswordRepository, viewModel: SettingsViewModel, uiState: State<SettingsUiState>) {
            Column(modifier = Modifier.padding(padding).padding(horizontal = 24.dp, vertical = 16.dp).verticalScroll(state = rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) gives the text column the width left over after the Switch, so
                    // long descriptions wrap instead of pushing the switch out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Use biometric", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Unlock saved passwords with your fingerprint",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Like the other switches, this one is controlled; its position follows
                    // useBiometric only after the view model handles the change.
                    Switch(
                        checked = uiState.value.useBiometric,
                        onCheckedChange = { viewModel.onUseBiometricChanged(it) }
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Re-open files for editing without asking", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Skip the read-only confirmation when tapping the edit button",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Switch(
                        checked = uiState.value.alwaysReopenForEdit,
                        onCheckedChange = { viewModel.onAlwaysReopenForEditChanged(it) }
                    )
                }

                HorizontalDivider()

                Text("PIN", style = MaterialTheme.typography.titleSmall)
                OutlinedButton(
                    onClick = { viewModel.onSetPinClicked() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The button's content is a ContentLambda built from uiState and 2, invoked
                    // with the button's row scope as its receiver.
                    ContentLambda(uiState, 2)(this)
                }

                Spacer(modifier = Modifier.height(8.dp))

                Text("Passwords", style = MaterialTheme.typography.titleSmall)
                // The error-container colours set this destructive action apart from the neutral
                // PIN button above it.
                Button(
                    onClick = { viewModel.onClearPasswordsClicked() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) {
                    Text("Clear passwords")
                }

                HorizontalDivider()

                Text("Text", style = MaterialTheme.typography.titleSmall)
                Text("Font family", style = MaterialTheme.typography.bodyMedium)
                // Each pair holds the stored key first and the shown label second; only the key
                // reaches onFontFamilyChanged.
                val fontFamilies = listOf("monospace" to "Mono", "serif" to "Serif", "sans" to "Sans")
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // FontFamilyButtons is an extension on the segmented row's scope, so it can
                    // only be called inside such a row, like this one.
                    FontFamilyButtons(list = fontFamilies, viewModel = viewModel, uiState = uiState)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        Text("Font size", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${uiState.value.fontSize} sp",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The click handlers read uiState at click time rather than at composition
                        // time. The enabled checks keep the buttons within 10 to 28 sp: at 10 the
                        // minus button is disabled, and pressing plus at 27 gives 28, which then
                        // disables plus.
                        FilledIconButton(
                            onClick = { viewModel.onFontSizeChanged(uiState.value.fontSize - 1) },
                            enabled = uiState.value.fontSize > 10
                        ) { Text("-") }
                        Spacer(modifier = Modifier.width(8.dp))
                        FilledIconButton(
                            onClick = { viewModel.onFontSizeChanged(uiState.value.fontSize + 1) },
                            enabled = uiState.value.fontSize < 28
                        ) { Text("+") }
                    }
                }

                // message is read twice in one composition, and the !! relies on the check just
                // above.
                if (uiState.value.message != null) {
                    // The message is drawn in the primary colour, unlike the error colour used on
                    // the password screen.
                    Text(
                        uiState.value.message!!,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            if (uiState.value.showPinDialog) {
                // This uses pinDialogMode and the settings view model's own success and dismiss
                // callbacks, whose names differ from those of the password screen's dialog.
                PinDialog(
                    repository = passwordRepository,
                    mode = uiState.value.pinDialogMode,
                    onSuccess = { viewModel.onPinDialogSuccess() },
                    onDismiss = { viewModel.onPinDialogDismissed() }
                )
            } }
}
