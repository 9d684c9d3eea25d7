/*
 * Runs one of several suspend tasks behind a single function type, chosen by kind: reacting to a
 * sharing command, starting to share an upstream flow, decrypting a pending item for the password
 * screen, running a block under a lock, and running a lifecycle-bound block on the main
 * dispatcher. Fields are reused per kind and cast back in each branch. The start-mode branch feeds
 * each command to a kind-0 instance through FlowSupport.collectLatest.
 */
package unnamed

import fi.welvolio.hideit.shared.model.SalFile
import fi.welvolio.hideit.shared.storage.PasswordRepository
import fi.welvolio.hideit.ui.password.PasswordViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.io.Serializable

class SuspendCollector private constructor(
    private val kind: Int,
    private val source: Any?,
    private val target: Any?,
    private val held: Any?,
    private val initial: Any?
) : suspend (Any?) -> Any? {

    /**
     * Kind 0 expects a SharingCommand; every other kind casts its argument to AppScope, though
     * only the last branch reads it.
     */
    override suspend fun invoke(arg: Any?): Any? = when (kind) {
        0 -> invokeSuspend(arg as SharingCommand)
        else -> invokeSuspend(arg as AppScope)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun invokeSuspend(arg: Any?): Any? {
        when (kind) {
            // Reacts to a sharing command
            0 -> {
                val shared = target as SinkCollector
                // Ordinal 0 collects the whole upstream into the shared sink; ordinal 2 resets the
                // sink when the held value is the NO_VALUE marker and otherwise sets it to that
                // value; other ordinals do nothing.
                when ((arg as SharingCommand).ordinal) {
                    0 -> {
                        (source as Flow<Any?>).collect(shared)
                    }
                    2 -> {
                        val value = held
                        if (value === Coroutines.NO_VALUE) {
                            shared.reset()
                        } else {
                            shared.set(value)
                        }
                    }
                }
            }
            // Starts sharing the upstream flow according to the start mode
            1 -> {
                val upstream = source as Flow<Any?>
                val shared = target as SinkCollector
                val started = held as MathUtilsHolder
                // EAGERLY collects at once; LAZILY first suspends until the subscription count
                // satisfies the CountLambda predicate; any other mode turns the subscription count
                // into a command flow.
                if (started !== StartModes.EAGERLY) {
                    if (started === StartModes.LAZILY) {
                        val count = (shared as SubscribableFlow).subscriptionCount()
                        val predicate = CountLambda(2, null)
                        FlowSupport.first(count, predicate)
                        upstream.collect(shared)
                    } else {
                        var commands = started.command((shared as SubscribableFlow).subscriptionCount())
                        // A StateFlow, or a DistinctFlow already using the default equivalence, is
                        // kept as is; anything else is wrapped so a repeated command is not
                        // handled twice.
                        if (commands !is StateFlow<*>) {
                            val equivalence = Equivalence.DEFAULT
                            if (commands !is DistinctFlow || commands.areEquivalent !== equivalence) {
                                commands = DistinctFlow(commands, equivalence)
                            }
                        }
                        FlowSupport.collectLatest(commands, SuspendCollector(upstream, shared, initial))
                    }
                } else {
                    upstream.collect(shared)
                }
            }
            // Decrypts the pending item and keeps or forgets its password
            2 -> {
                val password: String = target as String
                val item = source as SalFile
                val viewModel = held as PasswordViewModel
                val handler: PasswordRepository = viewModel.handler
                val state = viewModel.uiState

                var current: ScreenUiState
                // Retried until no other writer changed the state in between, so only error and
                // isLoading are replaced and other fields keep their newest values.
                do { current = state.value } while (!state.compareAndSet(current,
                    current.copy(error = null, isLoading = true)))

                try {
                    // Names ending in .sal2, in any case, go through cipherV2 and the bytes are
                    // read as UTF-8; other names use cipher, which returns text.
                    val plaintext = if (item.name.endsWith(".sal2", ignoreCase = true)) {
                        String(viewModel.cipherV2.decrypt(item.data, password), Charsets.UTF_8)
                    } else {
                        viewModel.cipher.decrypt(item.data, password)
                    }

                    // When compose is off, ActionTask runs with the handler and uri on the io
                    // dispatcher; when on, a PIN must be set before ActionWriteTask gets the
                    // password.
                    if (!state.value.compose) {
                        val uri = item.uri
                        Coroutines.withContext(DispatcherPool.io, ActionTask(handler, uri, null, 1))
                    } else {
                        if (!handler.hasPin()) {
                            throw IllegalStateException("Password cannot be saved \u2014 no PIN is set.\nGo to Settings to set a PIN first.")
                        }
                        val uri = item.uri
                        Coroutines.withContext(DispatcherPool.io, ActionWriteTask(handler, uri, password, null, 0))
                    }

                    // Reached only after decryption and the io step succeed, so a failure leaves
                    // the session unchanged.
                    val session = viewModel.session
                    session.password = password
                    session.text = plaintext
                    do { current = state.value } while (!state.compareAndSet(current,
                        current.copy(isLoading = false)))
                } catch (e2: Exception) {
                    // Any Exception, including the missing-PIN one, ends loading; one without a
                    // message falls back to the default text.
                    val errMsg = e2.message ?: "Decryption failed. Wrong password?"
                    do { current = state.value } while (!state.compareAndSet(current,
                        current.copy(error = errMsg, isLoading = false)))
                }
            }
            // Runs the block in its own scope while holding the lock
            3 -> {
                val mutex = source as Runner
                val block = target as RepeatOnLifecycleBlock
                // Unlock sits in finally so the lock is released even if the scoped block throws.
                mutex.lock()
                try {
                    val scoped = ScopedInvokeLambda(block, null, 2)
                    ScopeRunner.runScoped(scoped)
                } finally {
                    mutex.unlock(null)
                }
            }
            // Runs the lifecycle-bound block on the immediate main dispatcher
            else -> {
                val scope = arg as AppScope
                val dispatcher = MainDispatcherHolder.dispatcher.immediate
                Coroutines.withContext(dispatcher, FileSaveCoroutine(held as LifecycleOwner, source as Lifecycle.State, scope, target as RepeatOnLifecycleBlock, null))
            }
        }
        return Unit
    }

    constructor(started: MathUtilsHolder, upstream: Flow<Any?>, shared: SinkCollector, initialValue: Any?) :
        this(1, upstream, shared, started, initialValue)

    constructor(mutex: Runner, block: RepeatOnLifecycleBlock) : this(3, mutex, block, null, null)

    constructor(upstream: Flow<Any?>, shared: SinkCollector, initialValue: Any?) :
        this(0, upstream, shared, initialValue, null)

    /**
     * The caller picks the kind and owner is stored as held, such as a PasswordViewModel with a
     * String password as target for kind 2.
     */
    constructor(owner: Any?, source: Any?, target: Serializable, kind: Int) :
        this(kind, source, target, owner, null)
}
