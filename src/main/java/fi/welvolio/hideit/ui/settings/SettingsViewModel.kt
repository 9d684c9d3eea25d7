/*
 * Keeps the settings screen's state in one StateFlow, filled once at construction from
 * AppPreferences and the repository and then changed by event handlers. Most handlers write the
 * new value to storage inside viewModelScope and then copy the same value into the UI state, so
 * the stored and displayed values stay in step. The PIN dialog is driven by showPinDialog and
 * pinDialogMode. The message field holds one notice until the UI clears it. Biometric enabling is
 * saved first and rolled back if the confirming authentication fails.
 */
package fi.welvolio.hideit.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fi.welvolio.hideit.AppPreferences
import fi.welvolio.hideit.biometric.BiometricHelper
import fi.welvolio.hideit.shared.storage.PasswordRepository
import fi.welvolio.hideit.ui.pin.PinMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class SettingsViewModel(
    private val repository: PasswordRepository,
    private val appPreferences: AppPreferences,
    private val biometricHelper: BiometricHelper
) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // Each value is read once with first(), so later changes made elsewhere are not picked up.
        // Until this coroutine finishes, observers see the initial SettingsUiState values.
        viewModelScope.launch {
            val useBio = appPreferences.useBiometric.first()
            val hasPin = repository.hasPin()
            val fontFamily = appPreferences.fontFamily.first()
            val fontSize = appPreferences.fontSize.first()
            val alwaysReopen = appPreferences.alwaysReopenForEdit.first()
            // All five loaded fields go in through a single update, so observers get one combined
            // state rather than five partial ones.
            _uiState.update {
                it.copy(
                    useBiometric = useBio,
                    hasPin = hasPin,
                    fontFamily = fontFamily,
                    fontSize = fontSize,
                    alwaysReopenForEdit = alwaysReopen,
                )
            }
        }
    }

    fun onFontFamilyChanged(family: String) {
        viewModelScope.launch {
            appPreferences.setFontFamily(family)
            _uiState.update { it.copy(fontFamily = family) }
        }
    }

    fun onFontSizeChanged(size: Int) {
        // For example, 40 becomes 28 and 4 becomes 10. Only the clamped value is stored and shown.
        val clamped = size.coerceIn(10, 28)
        viewModelScope.launch {
            appPreferences.setFontSize(clamped)
            _uiState.update { it.copy(fontSize = clamped) }
        }
    }

    fun onAlwaysReopenForEditChanged(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setAlwaysReopenForEdit(enabled)
            _uiState.update { it.copy(alwaysReopenForEdit = enabled) }
        }
    }

    fun onUseBiometricChanged(enabled: Boolean) {
        // This check runs before anything is saved, so when no sensor is usable the stored setting
        // and the switch stay as they were and only a message is posted.
        if (enabled && !biometricHelper.isAvailable()) {
            _uiState.update {
                it.copy(message = "No biometric hardware available or no fingerprint enrolled.")
            }
            return
        }
        viewModelScope.launch {
            // The setting is stored as enabled before the prompt is shown. On success only the
            // message changes; on error the rollback below reverts it.
            appPreferences.setUseBiometric(enabled)
            _uiState.update { it.copy(useBiometric = enabled, message = null) }
            if (enabled) {
                // Verify the user can authenticate before finalizing.
                biometricHelper.authenticate(
                    title = "Confirm biometric",
                    subtitle = "Scan your fingerprint to enable this setting",
                    onSuccess = {
                        _uiState.update { it.copy(message = "Biometric enabled successfully.") }
                    },
                    onError = { err ->
                        viewModelScope.launch {
                            // This undoes both the stored value and the state written above, so a
                            // failed confirmation leaves biometric off.
                            appPreferences.setUseBiometric(false)
                            _uiState.update {
                                it.copy(
                                    useBiometric = false,
                                    message = "Could not enable biometric: $err"
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    fun onSetPinClicked() {
        viewModelScope.launch {
            val hasPin = repository.hasPin()
            _uiState.update {
                it.copy(
                    message = null,
                    showPinDialog = true,
                    pinDialogMode = if (hasPin) PinMode.VerifyOld else PinMode.SetNew
                )
            }
        }
    }

    fun onPinDialogSuccess() {
        viewModelScope.launch {
            // The repository is asked again instead of assuming a PIN now exists, so hasPin
            // matches what was actually stored.
            val hasPin = repository.hasPin()
            _uiState.update {
                it.copy(
                    showPinDialog = false,
                    hasPin = hasPin
                )
            }
        }
    }

    fun onPinDialogDismissed() {
        _uiState.update { it.copy(showPinDialog = false) }
    }

    fun onMessageDismissed() {
        _uiState.update { it.copy(message = null) }
    }

    fun onClearPasswordsClicked() {
        viewModelScope.launch {
            // The repository is asked to keep the PIN. The message is posted only after the clear
            // call returns.
            repository.clearAllPasswords(keepPin = true)
            _uiState.update { it.copy(message = "Saved passwords cleared.") }
        }
    }
}
