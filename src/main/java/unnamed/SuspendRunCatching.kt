/*
 * Fetches with true, turning any thrown error into a Failure with the store's current code.
 */
package unnamed

fun SuspendRunCatching(owner: DataStoreOwner): suspend () -> Pair<Outcome, Boolean> = {
    val result: Outcome = try {
        owner.fetch(true)
    } catch (e: Throwable) {
        Failure(e, owner.errorCodes().currentCode())
    }
    result to true
}
