package unnamed

import fi.welvolio.hideit.HideItApp
import fi.welvolio.hideit.ui.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Biometric setup work launched for [SettingsViewModel]: [kind] 0 saves [text], any other value
 * reports [text] as the reason biometric could not be enabled.
 */
class EnableBiometricJob(
    private val host: SettingsViewModel,
    private val text: String,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast throws ClassCastException if the app is not a HideItApp.
        val repository = HideItRepository.from(host.appHolder.app as HideItApp)
        when (kind) {
            0 -> {
                // On success the text is stored as the biometric password, and any earlier error
                // message is cleared.
                repository.edit { it.biometricPassword = text }
                host.uiState.update { it.copy(errorMessage = null) }
            }
            else -> {
                // Any non-zero kind turns the biometric flag off and ends the busy state, then
                // shows the text as the reason.
                repository.edit { it.biometricEnabled = false }
                host.uiState.update {
                    it.copy(
                        isBusy = false,
                        statusMessage = "Could not enable biometric: $text"
                    )
                }
            }
        }
    }
}
