/*
 * Hosts three coroutine bodies over a SuspendSource, chosen by mode. Mode 0 collects the source's
 * upstream flow into a no-op collector and is started by ActionLauncher as a lazy job. Mode 1
 * returns the holder's cached result if there is one; otherwise it awaits prepare and then fetch,
 * turning a failure in prepare into a FailureResult. Mode 2 waits for the readiness signal and
 * then forwards the buffered state updates through a ForwardingCollector.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class StateCollector(
    private val source: SuspendSource,
    completion: Continuation<Any?>?,
    private val mode: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var resumeLabel = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> StateCollector(source, completion as Continuation<Any?>, 0)
            1 -> StateCollector(source, completion as Continuation<Any?>, 1)
            else -> StateCollector(source, completion as Continuation<Any?>, 2)
        }

    /**
     * In mode 0 the result of invokeSuspend is ignored and the caller is always told the coroutine
     * suspended. A normal resume of that body reaches IllegalStateHelper.unreachable.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val next = create(p1, p2 as Continuation<*>) as StateCollector
        return when (mode) {
            0 -> {
                next.invokeSuspend(Unit)
                COROUTINE_SUSPENDED
            }
            else -> next.invokeSuspend(Unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val label = resumeLabel
                if (label != 0) {
                    if (label != 1) {
                        IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        CoroutineSupport.throwOnFailure(result)
                        IllegalStateHelper.unreachable()
                    }
                    return null
                }
                CoroutineSupport.throwOnFailure(result)
                val flow = source.flow
                resumeLabel = 1
                // The return value of collect is ignored: the body reports suspension whether or
                // not collect actually suspended.
                flow.upstream.collect(NoopCollector.NOOP, this)
                return suspended
            }
            1 -> {
                val statusHolder = source.statusHolder
                val label = resumeLabel
                if (label == 0) {
                    CoroutineSupport.throwOnFailure(result)
                    // A result that is already cached is returned without fetching again.
                    if (statusHolder.current() is CachedResult) {
                        return statusHolder.current()
                    }
                    // Only failures of prepare become a FailureResult with -1, whether thrown
                    // directly or delivered on a resume at label 1. Failures from fetch propagate.
                    try {
                        resumeLabel = 1
                        if (source.prepare(this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        return FailureResult(e, -1)
                    }
                } else if (label == 1) {
                    try {
                        CoroutineSupport.throwOnFailure(result)
                    } catch (e: Throwable) {
                        return FailureResult(e, -1)
                    }
                } else if (label == 2) {
                    CoroutineSupport.throwOnFailure(result)
                    return result
                } else {
                    IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // Reached after prepare has completed, either directly or on resume. The body's
                // result is what fetch returns, or the value delivered on a resume at label 2.
                resumeLabel = 2
                val fetched = SuspendSource.fetch(source, false, this)
                if (fetched === suspended) {
                    return suspended
                }
                return fetched
            }
            else -> {
                val label = resumeLabel
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            CoroutineSupport.throwOnFailure(result)
                            return Unit
                        }
                        IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineSupport.throwOnFailure(result)
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    val readiness = source.readiness
                    resumeLabel = 1
                    // The signal must be an AwaitableSignal; if it is not, the cast throws.
                    val awaited = (readiness.signal as AwaitableSignal).await(this)
                    if (awaited === suspended) {
                        return suspended
                    }
                }
                // The updates are wrapped by buffered with -1 before collecting. Label 2 means the
                // collection has finished, so a resume only rethrows a failure and returns Unit.
                val updates = CoroutineSupport.buffered(source.stateHolder().updates, -1)
                val collector = ForwardingCollector(source, 1)
                resumeLabel = 2
                if (updates.collect(collector, this) === suspended) {
                    return suspended
                }
                return Unit
            }
        }
    }
}
