/*
 * Implements four suspend lambdas around a store and its write actor, selected by variant and
 * using the same label state machine as ScopedSuspendAction. Variant 0 opens a channel from a
 * ChannelBackedFlow and emits all of it into a collector. Variant 1 reads the store's state, emits
 * the current data and then collects later state changes. Variant 2 queues an update message on
 * the store's write actor, starts the actor's consumer loop when the counter was zero, and awaits
 * the reply. Variant 3 collects a flow into a ProduceStateScope, switching context first when one
 * is given.
 */
package unnamed

import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// Several suspend lambdas share this class; `variant` picks the body that runs.
class StateCollectorLambda : SuspendLambdaBase, TwoArgFunction {
    /**
     * Resume point of the state machine; variant 1 uses labels 1–3.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    val variant: Int

    /**
     * Holds the flow (variant 3) or store (variant 2). Variant 1 reuses it to keep the emitted
     * DataState across its label-2 suspension.
     */
    @JvmField
    var captured: Any? = null

    /**
     * Fixed per instance: the ChannelBackedFlow, StoreImpl, transform function or
     * ProduceStateScope, depending on variant.
     */
    @JvmField
    val owner: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Variant 3 stores the context in receiver, so create carries it over instead of taking the
     * call argument.
     */
    constructor(
        context: ExecutionContext,
        flow: ValueFlow,
        scope: ProduceStateScope<*>,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        variant = 3
        receiver = context
        captured = flow
        owner = scope
    }

    /**
     * Variant 1 needs only the store; receiver is set later by create.
     */
    constructor(store: StoreImpl, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 1
        owner = store
    }

    /**
     * Used for variants 0 and 2.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        captured = first
        owner = second
    }

    /**
     * Variant 3 ignores value and copies this instance's receiver; all other variants take value
     * as the new receiver.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        val variant = this.variant
        val owner = this.owner
        return when (variant) {
            0 -> {
                val lambda = StateCollectorLambda(captured, owner, completion, 0)
                lambda.receiver = value
                lambda
            }
            1 -> {
                val lambda = StateCollectorLambda(owner as StoreImpl, completion)
                lambda.receiver = value
                lambda
            }
            2 -> {
                val lambda = StateCollectorLambda(captured, owner, completion, 2)
                lambda.receiver = value
                lambda
            }
            else -> StateCollectorLambda(
                receiver as ExecutionContext,
                captured as ValueFlow,
                owner as ProduceStateScope<*>,
                completion,
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<Any?>) as StateCollectorLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        val variant = this.variant
        var done: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        val owner = this.owner
        when (variant) {
            0 -> {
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
                    val scope = receiver as TaskScope
                    val collector = captured as ValueCollector
                    // Opens the channel in the receiver scope, and emitAll then forwards its
                    // elements to the collector.
                    val channel = (owner as ChannelBackedFlow).openChannel(scope)
                    this.label = 1
                    val emitted = ChannelEmission.emitAll(collector, channel, true, this)
                    if ((if (emitted !== suspended) done else emitted) === suspended) {
                        done = suspended
                    }
                }
                return done
            }

            1 -> {
                // Labels: 1 resumes after the store read, 2 after emitting the initial value, 3
                // after the update collection ends.
                val store = owner as StoreImpl
                val label = this.label
                var state: StoreState
                var collector: ValueCollector
                run body@{
                    if (label != 0) {
                        if (label != 1) {
                            if (label != 2) {
                                if (label == 3) {
                                    Results.throwOnFailure(outcome)
                                    return done
                                }
                                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                                return null
                            }
                            // Label 2 restores the emitted state and collector, then leaves the
                            // body to subscribe for updates.
                            state = captured as DataState
                            collector = receiver as ValueCollector
                            Results.throwOnFailure(outcome)
                            return@body
                        }
                        collector = receiver as ValueCollector
                        Results.throwOnFailure(outcome)
                    } else {
                        Results.throwOnFailure(outcome)
                        collector = receiver as ValueCollector
                        // The collector is saved in receiver before withContext so the label-1
                        // resume can recover it.
                        receiver = collector
                        this.label = 1
                        // Reads the current state inside the store scope's context.
                        val read = CoroutineSupport.withContext(
                            store.scope.coroutineContext,
                            StoreReadLambda(store, null, 1),
                            this,
                        )
                        if (read === suspended) {
                            return suspended
                        }
                        outcome = read
                    }
                    // A DataState has its value emitted before subscribing, and an
                    // UninitializedState is an internal error. A ReadFailedState rethrows its
                    // stored error, and a FinalState ends the lambda with Unit. Any other state
                    // skips the emit and goes straight to subscribing.
                    state = outcome as StoreState
                    if (state is DataState) {
                        val data = state as DataState
                        val value = data.value
                        receiver = collector
                        captured = data
                        this.label = 2
                        if (collector.emit(value, this) === suspended) {
                            return suspended
                        }
                    } else {
                        if (state is UninitializedState) {
                            Errors.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        if (state is ReadFailedState) {
                            throw (state as ReadFailedState).error
                        }
                        if (state is FinalState) {
                            return done
                        }
                    }
                }
                // Wraps the store's state flow in a FlowStage with a StatePredicate, then collects
                // it through a GuardedCollector. That collector combines a CollectorAdapter with a
                // StateUpdateLambda holding the last state.
                val stateFlow = store.stateHolder.flow
                val predicate = StatePredicate(2, 0, null)
                val stage = FlowStage(11, stateFlow, predicate)
                val update = StateUpdateLambda(state, null, 2)
                // Cleared before the long-running collection, so this lambda no longer references
                // the collector or state.
                receiver = null
                captured = null
                this.label = 3
                // A ThrowingCollector rethrows its stored error instead of being collected into.
                if (collector is ThrowingCollector) {
                    throw (collector as ThrowingCollector).error
                }
                val adapter = CollectorAdapter(collector, 5)
                val ref = ValueRef()
                var collected = stage.collect(GuardedCollector(ref, adapter, update), this)
                // Any non-suspended result from collect ends the lambda with Unit.
                if (collected !== suspended) {
                    collected = done
                }
                if (collected !== suspended) {
                    collected = done
                }
                if ((if (collected !== suspended) done else collected) !== suspended) {
                    return done
                }
                return suspended
            }

            2 -> {
                // Variant 2: captured is the StoreImpl and owner is the transform function sent in
                // the UpdateMessage.
                val store = captured as StoreImpl
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                        return outcome
                    }
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                } else {
                    Results.throwOnFailure(outcome)
                    val scope = receiver as TaskScope
                    // The actor completes this DeferredValue with the result, and the caller
                    // suspends on it below.
                    val deferred = DeferredValue(true)
                    deferred.attachParent(null)
                    val current = store.stateHolder.current()
                    // The message carries the transform, the reply slot, the state current at send
                    // time and the caller's context.
                    val message = UpdateMessage(owner as TwoArgFunction, deferred, current, scope.coroutineContext)
                    val actor = store.writeActor
                    // trySend does not suspend. A closed channel throws its cause, or a
                    // ChannelClosedError when it closed without one. Any other failure falls
                    // through to the Check failed error.
                    val sent = (actor.channel as MessageChannel).trySend(message)
                    if (sent is ClosedResult) {
                        val cause = sent.cause
                        throw cause ?: ChannelClosedError("Channel was closed normally")
                    }
                    if (sent !is FailedResult) {
                        // Start the consumer only when the queue goes from empty to non-empty.
                        if (((actor.counter as Holder).value as AtomicInteger).getAndIncrement() == 0) {
                            // Example: counter 0 means this send makes it 1 and launches variant
                            // 6. A second send while that loop runs sees 1 and only raises it to
                            // 2, leaving the running loop to process both messages.
                            CoroutineSupport.launch(
                                actor.scope as TaskScope,
                                null,
                                null,
                                ScopedSuspendAction(actor, null, 6),
                                3,
                            )
                        }
                        this.label = 1
                        // The awaited value becomes this lambda's result.
                        outcome = deferred.await(this)
                        if (outcome === suspended) {
                            outcome = suspended
                        }
                        return outcome
                    }
                    Errors.illegalState("Check failed.")
                }
                outcome = null
                return outcome
            }

            else -> {
                // With EmptyExecutionContext the flow is collected directly into the scope;
                // otherwise ScopedSuspendAction variant 5 runs under withContext. Labels 1 and 2
                // only record which path suspended, and both resume the same way.
                val scope = owner as ProduceStateScope<*>
                val flow = captured as ValueFlow
                val context = receiver as ExecutionContext
                val label = this.label
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    } else {
                        Results.throwOnFailure(outcome)
                    }
                } else {
                    Results.throwOnFailure(outcome)
                    if (context == EmptyExecutionContext.INSTANCE) {
                        val collector = StateValueCollector(scope, 0)
                        this.label = 1
                        if (flow.collect(collector, this) !== suspended) {
                            return done
                        }
                    } else {
                        val action = ScopedSuspendAction(flow, scope, null, 5)
                        this.label = 2
                        if (CoroutineSupport.withContext(context, action, this) !== suspended) {
                            return done
                        }
                    }
                    done = suspended
                }
                return done
            }
        }
    }
}
