/*
 * Shows one of two fixed save-failure messages in a snackbar and suspends until the snackbar is
 * dismissed.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

class ShowSnackbarMessage(
    val state: SnackbarHostState,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any nonzero kind selects the Save As message; only zero gives the password message.
        if (this.kind != 0) {
            this.state.showSnackbar("Cannot save — use Save As")
            return
        }
        this.state.showSnackbar("No password available — use Save As")
    }
}
