/*
 * Suspends to close the given state, ignoring the Boolean flag.
 */
package unnamed

object StateLambda : suspend (ScopedCloseable, Boolean) -> Any? {
    override suspend fun invoke(state: ScopedCloseable, flag: Boolean): Any? {
        return state.closeSuspending()
    }
}
