package unnamed

import java.util.LinkedHashMap

/**
 * Runs [block] on the argument; [mode] selects how the argument and the result are handled.
 */
public class ScopedInvokeLambda(
    private val block: suspend (Any?) -> Any?,
    private val mode: Int
) : suspend (Any?) -> Any? {

    override suspend fun invoke(
        p1: Any?
    ): Any? {

        // Mode 0 locks the block's result, mode 1 hands the block a copy and returns it, other
        // modes discard the result.
        return when (mode) {

            0 -> {
                val action = p1 as ActionCallback

                val output = block(action) as ActionCallback

                // The result is locked once the block has produced it
                output.locked.state.set(true)

                output
            }

            1 -> {
                val action = p1 as ActionCallback

                // The block edits this copy, so the caller's map is left untouched; LinkedHashMap
                // keeps the entry order.
                val copied = LinkedHashMap(
                    action.asMap()
                )

                val edited = ActionCallback(
                    copied,
                    false
                )

                block(edited)

                edited
            }

            else -> {
                block(p1)

                Unit
            }
        }
    }
}
