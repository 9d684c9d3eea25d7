/*
 * Implements three suspend lambdas in one class, selected by mode, that change stored app
 * settings. Modes 0 and 1 write a toggle through the app's store with an EditLambda wrapping a
 * ToggleLambda. They then publish the new value into the SettingsViewModel's state with a
 * compare-and-set retry loop. Mode 1 also shows a biometric prompt when enabling. Mode 2 may read
 * one value on a background dispatcher, then clears the store's preferences and writes that value
 * back. resumeLabel records how far a body got before suspending, so invokeSuspend can continue at
 * the right point.
 */
package unnamed

import fi.welvolio.hideit.HideItApp
import fi.welvolio.hideit.ui.settings.SettingsViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Modes 0 and 1 store a toggle and then update the settings state. Mode 2 clears the preference
 * store, optionally keeping one value. target holds a SettingsViewModel in modes 0 and 1 and a
 * PreferenceStore in mode 2.
 */
class BiometricToggle : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * 0 means the body has not started. 1 means the first suspending call (the store update or the
     * background read) is pending. 2, used only by mode 2, means the write-back is pending.
     */
    private var resumeLabel = 0
    private val mode: Int
    private val target: Any?
    private val enabled: Boolean

    constructor(
        host: SettingsViewModel,
        enabled: Boolean,
        completion: Continuation<Any?>?,
        mode: Int
    ) : super(2, completion) {
        this.mode = mode
        target = host
        this.enabled = enabled
    }

    constructor(
        enabled: Boolean,
        store: PreferenceStore,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        mode = 2
        this.enabled = enabled
        target = store
    }

    /**
     * Mode 2 must be rebuilt with the store constructor, because casting target to SettingsViewModel
     * would fail there.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> BiometricToggle(target as SettingsViewModel, enabled, completion as Continuation<Any?>, 0)
            1 -> BiometricToggle(target as SettingsViewModel, enabled, completion as Continuation<Any?>, 1)
            else -> BiometricToggle(enabled, target as PreferenceStore, completion as Continuation<Any?>)
        }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as BiometricToggle).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val host = target as SettingsViewModel
                val label = resumeLabel
                if (label != 0) {
                    if (label != 1) {
                        IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineSupport.throwOnFailure(result)
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    val repository = host.repository
                    // Set before calling update so that a resume lands in the label 1 branch and
                    // goes straight on to the state update.
                    resumeLabel = 1
                    val store = StoreProvider.storeFor(repository.app as HideItApp)
                    // The ToggleLambda mode, 0 here and 1 in the next branch, is the only
                    // difference between the two toggle modes' store edits.
                    val toggle = ToggleLambda(enabled, null, 0)
                    val updated = store.update(EditLambda(toggle, null, 1), this)
                    if (updated === suspended) {
                        return suspended
                    }
                }
                val state = host.state
                // Reads the current state, builds a copy carrying the new value and swaps it in
                // only if the state has not changed in between. If another writer won the race, it
                // reads again. Only enabled comes from this lambda; the other copyOf arguments are
                // fixed values.
                while (true) {
                    val current = state.value
                    if (state.compareAndSet(
                            current,
                            SettingsUiState.copyOf(
                                current as SettingsUiState, false, false, null, false, null, null, 0, enabled, 127
                            )
                        )
                    ) {
                        break
                    }
                }
                return Unit
            }
            1 -> {
                val host = target as SettingsViewModel
                val label = resumeLabel
                if (label != 0) {
                    if (label != 1) {
                        IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineSupport.throwOnFailure(result)
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    val repository = host.repository
                    resumeLabel = 1
                    val store = StoreProvider.storeFor(repository.app as HideItApp)
                    val toggle = ToggleLambda(enabled, null, 1)
                    val updated = store.update(EditLambda(toggle, null, 1), this)
                    if (updated === suspended) {
                        return suspended
                    }
                }
                val state = host.state
                while (true) {
                    val current = state.value
                    // Unlike mode 0, enabled goes into the second argument of copyOf here.
                    if (state.compareAndSet(
                            current,
                            SettingsUiState.copyOf(
                                current as SettingsUiState, enabled, false, null, false, null, null, 0, false, 250
                            )
                        )
                    ) {
                        break
                    }
                }
                // Enabling the setting has to be confirmed with a biometric scan.
                if (enabled) {
                    // The prompt is shown only after the state already holds the new value, so the
                    // UI shows the setting as on before the scan finishes.
                    host.biometricPrompter.show(
                        "Confirm biometric",
                        "Scan your fingerprint to enable this setting",
                        HostCallback(host, 4),
                        HostAction(host, 5)
                    )
                }
                return Unit
            }
            else -> {
                val store = target as PreferenceStore
                val label = resumeLabel
                // Value to restore after clearing. It is null when the lambda is disabled or when
                // the read returned null, and in that case nothing is written back.
                val kept: String?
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
                    // Resume after the background read: the value read arrives here as result.
                    kept = result as String?
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    // When disabled, nothing is read, so the clear below removes every entry.
                    if (!enabled) {
                        kept = null
                    } else {
                        resumeLabel = 1
                        // Set resumeLabel first so that, if the read suspends, the resume takes
                        // the value from result instead of reading again.
                        val read = CoroutineLauncher.runOn(DispatcherPool.background, TaskLambda(store, null, 0), this)
                        if (read === suspended) {
                            return suspended
                        }
                        kept = read as String?
                    }
                }
                val editor = store.preferences.edit()
                // The clear is applied before the write-back starts, so the kept value is written
                // into an emptied store.
                editor.clear()
                editor.apply()
                // The value read before clearing is written back afterwards.
                if (kept != null) {
                    // Label 2 makes a resume after the write only rethrow a failure and return
                    // Unit.
                    resumeLabel = 2
                    val written = CoroutineLauncher.runOn(
                        DispatcherPool.background,
                        StoreWriteLambda(store, kept, null, 2),
                        this
                    )
                    if (written === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
        }
    }
}
