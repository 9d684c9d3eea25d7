/*
 * Wraps a DataStoreUpdate as a one-argument suspend lambda. Each invoke builds a fresh instance,
 * which calls the store once and returns its value, either directly or when resumed with it after
 * a suspension.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class SuspendInvoker(
    private val store: DataStoreUpdate,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Any?, Any?> {
    private var label = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        SuspendInvoker(store, completion as Continuation<Any?>)

    override fun invoke(p1: Any?): Any? =
        (create(p1 as Continuation<*>) as SuspendInvoker).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        if (label != 0) {
            if (label == 1) {
                CoroutineSupport.throwOnFailure(result)
                return result
            }
            IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        CoroutineSupport.throwOnFailure(result)
        // Set before the call so that a resume at label 1 returns the delivered result instead of
        // calling the store again.
        label = 1
        val value = store.invoke(this)
        if (value == COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return value
    }
}
