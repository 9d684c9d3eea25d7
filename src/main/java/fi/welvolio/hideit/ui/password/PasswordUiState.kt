/*
 * Immutable state whose defaults give an empty, idle form with no error and PinMode.Verify; each
 * change is made through copy with the changed fields.
 */
package fi.welvolio.hideit.ui.password

import fi.welvolio.hideit.ui.pin.PinMode

data class PasswordUiState(
    val fileName: String = "",
    val password: String = "",
    val savePassword: Boolean = false,
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val triggerBiometric: Boolean = false,
    val showPinDialog: Boolean = false,
    val pinMode: PinMode = PinMode.Verify,
    val decryptionSuccess: Boolean = false,
)
