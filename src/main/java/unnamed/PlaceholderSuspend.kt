/*
 * Suspend function that always fails with NullPointerException when invoked.
 */
package unnamed

class PlaceholderSuspend : suspend () -> Unit {
    override suspend fun invoke() {
        throw NullPointerException()
    }
}
