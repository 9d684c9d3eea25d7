/*
 * Copies the pending item's name into the UI state and then, based on two checker results and a
 * setting, sets autoPrompt or promptAvailable. Every write is a compareAndSet retry loop over an
 * immutable copy, so a concurrent change to uiState is re-read rather than overwritten.
 */
package unnamed

/**
 * Publishes the pending item's name to the UI state, then sets one of two UI flags
 * depending on three checks.
 */
public class StateSyncLambda(
    private val owner: ScreenUiStateHolder
) : suspend (Any?) -> Any? {

    override suspend fun invoke(
        p1: Any?
    ): Any? {

        val checker =
            owner.checker

        val uiState =
            owner.uiState

        // With no pending item, neither the name nor any flag is published.
        val item =
            owner.pending.item ?: return Unit

        // The loop retries until no other writer has changed uiState between the read and the
        // swap.
        while (true) {
            val current =
                uiState.value

            val update =
                (current as ScreenUiState).copy(
                    name = item.name
                )

            if (uiState.compareAndSet(current, update)) {
                break
            }
        }

        val available = checker.isAvailable()
        val hasEntry = checker.hasEntry(item.key)
        val enabled = oo.u(owner.settings.flagSource) as Boolean

        // All three true sets autoPrompt; available and hasEntry true without the setting sets
        // promptAvailable; otherwise neither flag changes.
        if (available && hasEntry && enabled) {
            while (true) {
                val current =
                    uiState.value

                val update =
                    (current as ScreenUiState).copy(
                        autoPrompt = true
                    )

                if (uiState.compareAndSet(current, update)) {
                    break
                }
            }
        } else if (available && hasEntry) {
            while (true) {
                val current =
                    uiState.value

                val update =
                    (current as ScreenUiState).copy(
                        promptAvailable = true
                    )

                if (uiState.compareAndSet(current, update)) {
                    break
                }
            }
        }

        return Unit
    }
}
