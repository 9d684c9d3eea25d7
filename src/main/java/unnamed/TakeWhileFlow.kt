/*
 * Chooses one of four collectors by mode, casting state and downstream to match: skip the first
 * value, forward values while a predicate holds, store the first match, or send START once
 * subscribers appear.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand

/**
 * Collector whose behaviour depends on [mode]: skip the first value, pass values on while a
 * predicate holds, stop at the first matching value, or send START once subscribers appear.
 */
class TakeWhileFlow(
    val mode: Int,
    val state: Any?,
    val downstream: Any?,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // This counter tracks skipped values: starting at 0, the first emission only
                // increments it, and every later emission is forwarded.
                val x = state as IntHolder
                @Suppress("UNCHECKED_CAST")
                if (x.value >= 1) (downstream as FlowCollector<Any?>).emit(value) else x.value++
                return
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val pred = state as suspend (Any?) -> Boolean
                @Suppress("UNCHECKED_CAST")
                if (pred(value)) (downstream as FlowCollector<Any?>).emit(value) else throw AbortFlowException(this)
                return
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val pred = state as suspend (Any?) -> Boolean
                if (pred(value)) {
                    (downstream as ValueHolder).value = value
                    // The match is stored before the throw, so collection ends at the first value
                    // the predicate accepts.
                    throw AbortFlowException(this)
                }
                return
            }

            else -> collectFrom((value as Number).toInt())
        }
    }

    suspend fun collectFrom(incoming: Int) {
        // A count of zero or less does nothing, and the flag makes START go out only once, on the
        // first positive count.
        if (incoming > 0) {
            val alive = state as StartedFlag
            if (!alive.value) {
                alive.value = true
                @Suppress("UNCHECKED_CAST")
                (downstream as FlowCollector<Any?>).emit(SharingCommand.START)
            }
        }
    }
}
