/*
 * Runs one of three settings actions, chosen by an integer code, and publishes the result by
 * updating the view model's UI state. Code 0 clears stored passwords, code 1 re-reads whether a
 * password exists and closes the dialog, and any other code opens the password dialog.
 */
package unnamed

import fi.welvolio.hideit.ui.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Work launched for [SettingsViewModel]: [kind] 0 clears the saved passwords, 1 refreshes whether
 * a password is set, and any other value opens the password dialog.
 */
class ClearSavedPasswordsJob(
    private val kind: Int,
    private val host: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val repository = host.repository
                // Clearing is moved onto the IO dispatcher. The status message is set only after
                // the clearing returns.
                withContext(Dispatchers.IO) { repository.clearSavedPasswords() }
                host.uiState.update { it.copy(statusMessage = "Saved passwords cleared.") }
            }
            1 -> {
                val hasPassword = host.repository.hasPassword()
                // Both the password flag and the dialog visibility are set in a single atomic
                // state update.
                host.uiState.update { it.copy(hasPassword = hasPassword, showPasswordDialog = false) }
            }
            else -> {
                // If a password already exists, the dialog first asks for the old one; otherwise
                // it asks for a new one. Any old status message is cleared.
                val mode = if (host.repository.hasPassword()) PasswordDialogMode.VerifyOld else PasswordDialogMode.SetNew
                host.uiState.update {
                    it.copy(statusMessage = null, showPasswordDialog = true, passwordDialogMode = mode)
                }
            }
        }
    }
}
