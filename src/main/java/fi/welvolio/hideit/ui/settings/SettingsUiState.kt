package fi.welvolio.hideit.ui.settings

import fi.welvolio.hideit.ui.pin.PinMode

/**
 * The defaults are AppPreferences' own, shown until SettingsViewModel has read the stored values.
 */
data class SettingsUiState(
    val useBiometric: Boolean = false,
    val hasPin: Boolean = false,
    val fontFamily: String = "monospace",
    val fontSize: Int = 14,
    val alwaysReopenForEdit: Boolean = false,
    val message: String? = null,
    val showPinDialog: Boolean = false,
    val pinDialogMode: PinMode = PinMode.SetNew,
)
