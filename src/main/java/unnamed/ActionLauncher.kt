/*
 * Runs one of two coroutine bodies chosen by mode, each as a suspend lambda that takes a receiver
 * value and a continuation. Mode 0 treats the value as a FlowScope: it launches a StateCollector
 * on that scope as a lazy job, builds a flow from the host's trigger with a TaskLambda and a
 * CompletionLambda that both hold the job, and collects the flow into a ForwardingCollector. Mode
 * 1 treats the value as an ActionEvent and passes it with the host to SuspendSource.handle. Each
 * invoke creates a fresh instance that holds the value in data and then runs invokeSuspend on it.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class ActionLauncher(
    private val host: SuspendSource,
    completion: Continuation<Any?>?,
    private val mode: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var label = 0
    private var data: Any? = null

    /**
     * Builds the instance that actually runs. Mode is carried over, and the lambda's argument is
     * stored in data, which invokeSuspend later casts to a FlowScope or an ActionEvent depending
     * on mode.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val next = when (mode) {
            0 -> ActionLauncher(host, completion as Continuation<Any?>, 0)
            else -> ActionLauncher(host, completion as Continuation<Any?>, 1)
        }
        next.data = value
        return next
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as ActionLauncher).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        // In both modes, label 0 runs the body. Label 1 is a resume after collect or handle
        // suspended, and it only rethrows a failure carried in result before returning Unit. Any
        // other label is rejected.
        val state = label
        when (mode) {
            0 -> {
                if (state != 0) {
                    if (state == 1) {
                        CoroutineSupport.throwOnFailure(result)
                    } else {
                        IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    val scope = data as FlowScope
                    val collector = StateCollector(host, null, 0)
                    // The collecting job is created lazily and only started by the combined flow.
                    val job = CoroutineLauncher.launch(scope, null, LaunchStart.LAZY, collector, 1)
                    val trigger = host.trigger
                    val task = TaskLambda(job, null, 1)
                    val source = FlowBuilder(9, task, trigger)
                    val onDone = CompletionLambda(job, null)
                    val flow = CompletingFlow(source, onDone)
                    val forwarder = ForwardingCollector(scope, 0)
                    // Set before collecting so that a resume after suspension takes the label 1
                    // branch instead of running the setup again.
                    label = 1
                    if (flow.collect(forwarder, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                if (state != 0) {
                    if (state == 1) {
                        CoroutineSupport.throwOnFailure(result)
                    } else {
                        IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    val event = data as ActionEvent
                    label = 1
                    // The label was already set to 1, so if handle suspends, the later resume only
                    // checks result for failure.
                    if (SuspendSource.handle(host, event, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
