/*
 * Hands the settings view model its repository, preferences and biometric helper, which a
 * ViewModelProvider cannot supply by itself.
 */
package fi.welvolio.hideit.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.welvolio.hideit.AppPreferences
import fi.welvolio.hideit.biometric.BiometricHelper
import fi.welvolio.hideit.shared.storage.PasswordRepository

/**
 * Holds the three dependencies until the provider asks for the model, so each create builds a new
 * SettingsViewModel around the same ones.
 */
class SettingsViewModelFactory(
    private val passwordRepository: PasswordRepository,
    private val appPreferences: AppPreferences,
    private val biometricHelper: BiometricHelper,
) : ViewModelProvider.Factory {
    /**
     * Always builds a SettingsViewModel, whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SettingsViewModel(passwordRepository, appPreferences, biometricHelper) as T
}
