/*
 * Implements nine suspend lambdas in one class, each a small coroutine state machine selected by
 * variant. create copies the captured values into a fresh instance bound to a new continuation,
 * invoke builds that instance and runs its first step, and invokeSuspend runs or resumes the body.
 * label records the resume point: 0 means not started, 1 or 2 means resumed after the matching
 * suspending call, and any other value is an illegal resume. capture holds the fixed captured
 * value, while receiver holds the call argument in some variants and a second capture in others.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// Several suspend lambdas share this class; `variant` picks the body that runs.
class ScopedSuspendAction : SuspendLambdaBase, TwoArgFunction {
    /**
     * Set just before each suspending call so the next invokeSuspend knows which step it is
     * resuming from.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction. create maps any value other than 0–7 to 8, which invokeSuspend
     * handles in its else branch.
     */
    @JvmField
    val variant: Int

    /**
     * The lambda's captured value, cast per variant (flow, message, list, DataState, ActorQueue or
     * collector).
     */
    @JvmField
    val capture: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Used by variants 2, 4 and 5, whose receiver is a second captured value rather than the call
     * argument.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        receiver = first
        capture = second
    }

    /**
     * Used when receiver is set afterwards from the call argument, or for variant 6, which needs
     * none; StateCollectorLambda builds variant 6 this way with an ActorQueue.
     */
    constructor(capture: Any?, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        this.capture = capture
    }

    /**
     * Variants 2, 4 and 5 ignore value and carry this instance's receiver over. Variant 6 drops
     * value. The remaining variants store value as the new receiver.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        val variant = this.variant
        val capture = this.capture
        when (variant) {
            0 -> {
                val action = ScopedSuspendAction(capture, completion, 0)
                action.receiver = value
                return action
            }
            1 -> {
                val action = ScopedSuspendAction(capture, completion, 1)
                action.receiver = value
                return action
            }
            2 -> return ScopedSuspendAction(receiver, capture, completion, 2)
            3 -> {
                val action = ScopedSuspendAction(capture, completion, 3)
                action.receiver = value
                return action
            }
            4 -> return ScopedSuspendAction(receiver, capture, completion, 4)
            5 -> return ScopedSuspendAction(receiver, capture, completion, 5)
            6 -> return ScopedSuspendAction(capture, completion, 6)
            7 -> {
                val action = ScopedSuspendAction(capture, completion, 7)
                action.receiver = value
                return action
            }
            else -> {
                val action = ScopedSuspendAction(capture, completion, 8)
                action.receiver = value
                return action
            }
        }
    }

    /**
     * For variant 7 the first step always returns COROUTINE_SUSPENDED, so that is returned
     * directly. Other variants return whatever their first step yields: a result or
     * COROUTINE_SUSPENDED.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val variant = this.variant
        return when (variant) {
            7 -> {
                (create(p1, p2 as Continuation<Any?>) as ScopedSuspendAction).invokeSuspend(Unit)
                COROUTINE_SUSPENDED
            }
            else -> (create(p1, p2 as Continuation<Any?>) as ScopedSuspendAction).invokeSuspend(Unit)
        }
    }

    /**
     * Most branches follow one pattern. At label 0 the branch checks the incoming result for
     * failure, casts its captures, sets label 1 and makes one suspending call. If that call
     * suspends, COROUTINE_SUSPENDED goes back to the caller; the later resume at label 1 only
     * rethrows a failure and returns Unit.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        val variant = this.variant
        var done: Any? = Unit
        val capture = this.capture
        val suspended = COROUTINE_SUSPENDED
        when (variant) {
            0 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        // Any other label means resume came without a start; if
                        // Errors.illegalState returns, the branch yields null.
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    // Variant 0 lets the ChannelBackedFlow collect into the producer target.
                    val producer = receiver as ProducerTarget
                    val flow = capture as ChannelBackedFlow
                    // label is set before the call so that a resume after suspension takes the
                    // label-1 path.
                    this.label = 1
                    if (flow.collectInto(producer, this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }

            1 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    val collector = receiver as ValueCollector
                    val flow = capture as OperatorFlow
                    this.label = 1
                    // Variant 1 runs the OperatorFlow's collect logic against the receiver
                    // collector.
                    if (flow.flowCollect(collector, this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }

            2 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    val hostState = receiver as SnackbarHostState
                    val message = capture as String
                    this.label = 1
                    // Variant 2 shows the captured message in the receiver's snackbar host; the
                    // snackbar result is discarded and Unit returned.
                    val show: suspend () -> Any? = { hostState.showSnackbar(message) }
                    if (show.startCoroutineUninterceptedOrReturn(this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }

            3 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    val scope = receiver as ReceiverScope
                    val list = capture as List<*>
                    this.label = 1
                    // Variant 3 hands the captured list and receiver scope to
                    // CoroutineSupport.processAll.
                    if (CoroutineSupport.processAll(list, scope, this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }

            4 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    val function = receiver as TwoArgFunction
                    // Variant 4 calls the receiver function with the DataState's current value.
                    // Unlike the other branches, it returns the function's own result, or on
                    // resume the delivered result, rather than Unit.
                    val value = (capture as DataState).value
                    this.label = 1
                    outcome = function.invoke(value, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }

            5 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    val flow = receiver as ValueFlow
                    // Variant 5 collects the receiver flow into the captured ProduceStateScope;
                    // StateCollectorLambda runs it when a non-empty context is given.
                    val collector = StateValueCollector(capture as ProduceStateScope<*>, 1)
                    this.label = 1
                    if (flow.collect(collector, this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }

            6 -> {
                // Variant 6 is an ActorQueue's consumer loop. It receives a message, passes it to
                // the actor's consumer and decrements the shared AtomicInteger counter; it
                // finishes once the counter reaches zero. StateCollectorLambda launches it only
                // when its getAndIncrement on that counter returned 0.
                val actor = capture as ActorQueue
                val label = this.label
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        Results.throwOnFailure(outcome)
                    } else {
                        // Label 1: resumed with a received message. The consumer was kept in
                        // receiver across the suspension and is cleared before being called.
                        val consumer: TwoArgFunction = receiver as ConsumerLambda
                        Results.throwOnFailure(outcome)
                        receiver = null
                        this.label = 2
                        if (consumer.invoke(outcome, this) === suspended) {
                            return suspended
                        }
                    }
                    // Reached after a message completes at label 1 or 2. Example: with the counter
                    // at 2, it becomes 1 and the loop continues; with the counter at 1, it becomes
                    // 0 and the branch ends with Unit.
                    if (((actor.counter as Holder).value as AtomicInteger).decrementAndGet() == 0) {
                        return done
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    // On first start the counter must already be positive, because the sender
                    // increments it before launching this loop.
                    if (((actor.counter as Holder).value as AtomicInteger).get() <= 0) {
                        Errors.illegalState("Check failed.")
                        return null
                    }
                }
                // Drain queued messages until the pending counter drops to zero.
                while (true) {
                    // Checks the actor scope's context for cancellation before each receive.
                    ContextChecks.ensureActive((actor.scope as TaskScope).coroutineContext)
                    val consumer: TwoArgFunction = actor.consumer as ConsumerLambda
                    val channel = actor.channel as MessageChannel
                    // Stored so the label-1 resume can find the consumer when receive suspends.
                    receiver = consumer
                    this.label = 1
                    val message = channel.receive(this)
                    if (message === suspended) {
                        break
                    }
                    receiver = null
                    this.label = 2
                    if (consumer.invoke(message, this) === suspended) {
                        break
                    }
                    if (((actor.counter as Holder).value as AtomicInteger).decrementAndGet() == 0) {
                        return done
                    }
                }
                return suspended
            }

            7 -> {
                val label = this.label
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        // A successful resume at label 1 is treated as unreachable, so only a
                        // failure result passes through here.
                        Results.throwOnFailure(outcome)
                        Errors.unreachable()
                    }
                    return null
                }
                Results.throwOnFailure(outcome)
                val collector = receiver as ValueCollector
                val ref = ValueRef()
                val flow: HotFlow = capture as SharedValueFlow
                // Wraps the receiver collector with a fresh ValueRef before subscribing to the
                // shared flow.
                val forwarding = ForwardingCollector(3, ref, collector)
                this.label = 1
                // The return value of collect is not examined; this step always returns
                // COROUTINE_SUSPENDED.
                flow.collect(forwarding, this)
                return suspended
            }

            else -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    // Variant 8 emits its receiver value into the captured collector.
                    val value = receiver
                    val collector = capture as ValueCollector
                    this.label = 1
                    if (collector.emit(value, this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
        }
    }
}
