/*
 * Two suspend lambdas, selected by variant, load the text for the session's current entry on the
 * background dispatcher through LoadLambda. Each then writes the text into model.uiState with a
 * compare-and-set retry loop, and returns Unit at once when there is no entry. Variant 0 writes
 * only when text was loaded, then calls notifyChanged. Variant 1 always writes, keeping the
 * existing content when nothing was loaded, and does not notify.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// Loads the content for the current entry and writes it into the UI state; `variant` picks how.
class StringStateUpdater(
    @JvmField val model: ContentModel,
    completion: Continuation<Any?>?,
    @JvmField val variant: Int,
) : SuspendLambdaBase(2, completion), TwoArgFunction {
    @JvmField
    var label: Int = 0

    /**
     * The call argument is ignored; only the model and variant are copied.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        when (variant) {
            0 -> StringStateUpdater(model, completion, 0)
            else -> StringStateUpdater(model, completion, 1)
        }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<Any?>) as StringStateUpdater).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val variant = this.variant
        val suspended = COROUTINE_SUSPENDED
        val model = this.model
        when (variant) {
            0 -> {
                val label = this.label
                val loaded: Any?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(result)
                    // Label 1: resumed with LoadLambda's result after the background load
                    // suspended.
                    loaded = result
                } else {
                    Results.throwOnFailure(result)
                    val entry = model.session.entry ?: return Unit
                    val holder = model.holder
                    val key = entry.key
                    // Set before withContext so a suspended load resumes into the label-1 path.
                    this.label = 1
                    loaded = CoroutineSupport.withContext(Dispatching.background, LoadLambda(holder, key, null, 0), this)
                    if (loaded === suspended) {
                        return suspended
                    }
                }
                val text = loaded as String?
                if (text != null) {
                    val state = model.uiState
                    // Each retry re-reads value and copies from it, so an update made between read
                    // and write is not overwritten with a stale copy.
                    while (true) {
                        val value = state.value
                        if (state.compareAndSet(
                                value,
                                ContentUiState.copy(value as ContentUiState, null, text, true, null, false, false, false, 473),
                            )
                        ) {
                            break
                        }
                    }
                    // Runs only after the new text has been written.
                    model.notifyChanged()
                }
                return Unit
            }

            else -> {
                val label = this.label
                val loaded: Any?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(result)
                    loaded = result
                } else {
                    Results.throwOnFailure(result)
                    val entry = model.session.entry ?: return Unit
                    val holder = model.holder
                    val key = entry.key
                    this.label = 1
                    loaded = CoroutineSupport.withContext(Dispatching.background, LoadLambda(holder, key, null, 0), this)
                    if (loaded === suspended) {
                        return suspended
                    }
                }
                val text = loaded as String?
                val state = model.uiState
                var snapshot: Any?
                var current: ContentUiState
                // Example: a null load with current content "abc" keeps "abc" and writes false
                // into the flag; a load of "x" writes "x" with true.
                do {
                    snapshot = state.value
                    current = snapshot as ContentUiState
                } while (!state.compareAndSet(
                        snapshot,
                        ContentUiState.copy(current, null, text ?: current.content, text != null, null, false, false, false, 441),
                    )
                )
                return Unit
            }
        }
    }
}
