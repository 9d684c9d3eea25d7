/*
 * Loads five settings in sequence and writes them into the SettingsViewModel's UI state in one
 * compare-and-set update. Two flags, a label and a count come from the repository's settings
 * through awaitFirst, and a second flag comes from the preference store's loadFlag. The fields
 * hold the values read so far so that they survive a suspension. step records which await is
 * pending, and each resume skips the finished blocks and takes the awaited value from result.
 */
package unnamed

import fi.welvolio.hideit.ui.settings.SettingsViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class SettingsSaver(
    private val host: SettingsViewModel,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var flagOne = false
    private var flagTwo = false
    private var label: String? = null
    private var count = 0
    private var step = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        SettingsSaver(host, completion as Continuation<Any?>)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as SettingsSaver).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val repo = host.repository
        val resumedStep = step
        val suspended = COROUTINE_SUSPENDED
        // Steps 0 to 5 are the only valid labels; step 5 means only the last await is still
        // pending.
        if (resumedStep < 0 || resumedStep > 5) {
            IllegalStateHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        CoroutineSupport.throwOnFailure(result)
        var first = flagOne
        var second = flagTwo
        var text = label
        var number = count
        // Each step resumes with the value awaited by the step before it.
        var value: Any? = result
        // Each block runs only if step was below its number when this call began. For example, a
        // resume at step 3 skips the first three blocks, and value, which holds the label result,
        // is cast in the block for step 4.
        if (resumedStep < 1) {
            step = 1
            value = CoroutineSupport.awaitFirst(repo.flagOneSetting, this)
            if (value === suspended) {
                return suspended
            }
        }
        if (resumedStep < 2) {
            first = value as Boolean
            flagOne = first
            step = 2
            value = host.preferenceStore.loadFlag(this)
            if (value === suspended) {
                return suspended
            }
        }
        if (resumedStep < 3) {
            second = value as Boolean
            flagOne = first
            flagTwo = second
            step = 3
            value = CoroutineSupport.awaitFirst(repo.labelSetting, this)
            if (value === suspended) {
                return suspended
            }
        }
        if (resumedStep < 4) {
            text = value as String?
            label = text
            flagOne = first
            flagTwo = second
            step = 4
            value = CoroutineSupport.awaitFirst(repo.countSetting, this)
            if (value === suspended) {
                return suspended
            }
        }
        if (resumedStep < 5) {
            // The count is accepted as any Number and narrowed to Int.
            number = (value as Number).toInt()
            label = text
            flagOne = first
            flagTwo = second
            count = number
            step = 5
            value = CoroutineSupport.awaitFirst(repo.flagThreeSetting, this)
            if (value === suspended) {
                return suspended
            }
        }
        val flagThree = value as Boolean
        val state = host.state
        // Retries until a copy built from the latest state is swapped in with no concurrent change
        // in between. The two flags, the label, the count and the third flag all go into copyOf.
        while (true) {
            val current = state.value
            if (state.compareAndSet(
                    current,
                    SettingsUiState.copyOf(
                        current as SettingsUiState, first, second, null, false, null, text, number, flagThree, 28
                    )
                )
            ) {
                break
            }
        }
        return Unit
    }
}
