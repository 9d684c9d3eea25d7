/*
 * Picks one of five actions on the held value by idx: wrap a string in Compose state, call a thunk
 * or a string callback and return Unit, return the value itself, or set a status message on a view
 * model's UI state.
 */
package unnamed

import fi.welvolio.hideit.ui.settings.SettingsViewModel
import androidx.compose.runtime.mutableStateOf

class SwitchableThunk(val value: Any?, val idx: Int) : () -> Any? {
    override fun invoke(): Any? = when (idx) {
        0 -> {
            val s = value as String
            mutableStateOf(s)
        }
        1 -> {
            (value as () -> Any?).invoke()
            Unit
        }
        2 -> {
            (value as (String) -> Any?).invoke("0")
            Unit
        }
        3 -> value
        else -> run {
            val host = value as SettingsViewModel
            // Loops until compareAndSet succeeds, so a change made between the read and the write
            // causes a retry instead of being overwritten.
            while (true) {
                val current = host._uiState.value
                val updated = current.copy(
                    statusMessage = "Biometric enabled successfully.",
                )
                if (host._uiState.compareAndSet(current, updated)) break
            }
        }
    }
}
