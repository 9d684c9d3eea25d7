/*
 * Creates a PasswordViewModel from the five dependencies it holds, whatever class is requested.
 */
package fi.welvolio.hideit.ui.password

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.welvolio.hideit.AppPreferences
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import fi.welvolio.hideit.shared.crypto.SalDecryptor
import fi.welvolio.hideit.shared.storage.PasswordRepository

class PasswordViewModelFactory(
    private val appViewModel: AppViewModel,
    private val passwordRepository: PasswordRepository,
    private val decryptor: SalDecryptor,
    private val sal2Decryptor: Sal2Decryptor,
    private val appPreferences: AppPreferences,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so a request for any other ViewModel type is not rejected here and
     * fails only where the result is used as that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PasswordViewModel(appViewModel, passwordRepository, decryptor, sal2Decryptor, appPreferences) as T
}
