/*
 * Drives the password screen for the file in appViewModel.currentFile and publishes one
 * PasswordUiState through uiState for the UI to observe. On creation it checks for a PIN, a saved
 * password for the file's documentPath and the biometric preference, then asks the UI to run
 * either a biometric prompt or a PIN verify dialog. A successful biometric check loads the saved
 * password and calls openFile at once, while a successful PIN check only fills in the password and
 * leaves opening to the user. openFile picks a decryptor by file name, stores or removes the saved
 * password according to savePassword, and hands the password and content to appViewModel.
 */
package fi.welvolio.hideit.ui.password

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fi.welvolio.hideit.AppPreferences
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import fi.welvolio.hideit.shared.crypto.SalDecryptor
import fi.welvolio.hideit.shared.storage.PasswordRepository
import fi.welvolio.hideit.ui.pin.PinMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PasswordViewModel(
    private val appViewModel: AppViewModel,
    private val repository: PasswordRepository,
    private val decryptor: SalDecryptor,
    private val sal2Decryptor: Sal2Decryptor,
    private val appPreferences: AppPreferences,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PasswordUiState())
    val uiState: StateFlow<PasswordUiState> = _uiState.asStateFlow()

    init {
        // Offer biometric or PIN unlock on entry when a saved password exists
        viewModelScope.launch {
            val file = appViewModel.currentFile ?: return@launch
            _uiState.update { it.copy(fileName = file.displayName) }
            val hasPin = repository.hasPin()
            val canSave = repository.hasPassword(file.documentPath)
            val biometricEnabled = appPreferences.useBiometric.first()
            // Biometrics take precedence and the PIN dialog appears only when biometrics are
            // turned off. Without a PIN or a saved password, nothing is prompted and the user
            // types the password.
            if (hasPin && canSave && biometricEnabled) {
                _uiState.update { it.copy(triggerBiometric = true) }
            } else if (hasPin && canSave) {
                _uiState.update { it.copy(showPinDialog = true, pinMode = PinMode.Verify) }
            }
        }
    }

    /**
     * Clears the one-shot flag after the UI has consumed it, so the prompt is not launched again.
     */
    fun onBiometricHandled() {
        _uiState.update { it.copy(triggerBiometric = false) }
    }

    fun onBiometricSuccess() {
        viewModelScope.launch {
            val file = appViewModel.currentFile ?: return@launch
            val saved = repository.getPassword(file.documentPath) ?: return@launch
            // Setting savePassword to true makes openFile keep the stored entry instead of
            // removing it.
            _uiState.update { it.copy(password = saved, savePassword = true, triggerBiometric = false) }
            openFile()
        }
    }

    fun onBiometricError(error: String) {
        // Fall back to PIN on biometric error
        _uiState.update { it.copy(errorMessage = error, triggerBiometric = false, showPinDialog = true, pinMode = PinMode.Verify) }
    }

    fun onPasswordChanged(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun onSavePasswordChanged(value: Boolean) {
        _uiState.update { it.copy(savePassword = value) }
    }

    fun onPinSuccess() {
        viewModelScope.launch {
            val file = appViewModel.currentFile ?: return@launch
            // If nothing is saved, the typed password stays and savePassword becomes false, so a
            // later openFile removes any stored entry.
            val saved = repository.getPassword(file.documentPath)
            _uiState.update {
                it.copy(
                    password = saved ?: it.password,
                    savePassword = saved != null,
                    showPinDialog = false,
                )
            }
        }
    }

    fun onPinDismissed() {
        // User dismissed PIN prompt — continue with manual password entry
        _uiState.update { it.copy(showPinDialog = false) }
    }

    fun openFile() {
        val file = appViewModel.currentFile ?: return
        val password = _uiState.value.password
        // This blank check runs synchronously, before isLoading is set.
        if (password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter a password") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // Names ending in .sal2, in any case, go through Sal2Decryptor, whose bytes are
                // decoded as UTF-8. All other names use SalDecryptor's result as it is.
                val content = if (file.displayName.endsWith(".sal2", ignoreCase = true)) {
                    String(sal2Decryptor.decrypt(file.bytes, password), Charsets.UTF_8)
                } else {
                    decryptor.decrypt(file.bytes, password)
                }

                // Saving runs only after decryption succeeds, so a password that fails to decrypt
                // is never stored. The error call throws, and the catch below shows its message.
                if (_uiState.value.savePassword) {
                    if (!repository.hasPin()) {
                        error("Password cannot be saved — no PIN is set.\nGo to Settings to set a PIN first.")
                    }
                    repository.setPassword(file.documentPath, password)
                } else {
                    repository.removePassword(file.documentPath)
                }

                appViewModel.setCurrentPassword(password)
                appViewModel.setDecryptedContent(content)
                _uiState.update { it.copy(isLoading = false, decryptionSuccess = true) }
            } catch (e: Exception) {
                _uiState.update {
                    // The fallback text is used only when the exception has no message.
                    it.copy(isLoading = false, errorMessage = e.message ?: "Decryption failed. Wrong password?")
                }
            }
        }
    }
}
