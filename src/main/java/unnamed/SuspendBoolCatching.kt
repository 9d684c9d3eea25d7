package unnamed

// On failure the error code is only re-read when the flag is set; otherwise fallbackCode is used.
fun SuspendBoolCatching(owner: DataStoreOwner, fallbackCode: Int): suspend (Boolean) -> Pair<Outcome, Boolean> = { flag ->
    val result: Outcome = try {
        owner.fetch(flag)
    } catch (e: Throwable) {
        Failure(e, if (flag) owner.errorCodes().currentCode() else fallbackCode)
    }
    result to flag
}

/**
 * Exceptions from fetchRaw propagate uncaught here; a null value gets hash 0.
 */
fun SuspendBoolFetch(owner: DataStoreOwner, fallbackCode: Int): suspend (Boolean) -> CodedValue = { flag ->
    val value = owner.fetchRaw()
    val code = if (flag) owner.errorCodes().currentCode() else fallbackCode
    CodedValue(value, value?.hashCode() ?: 0, code)
}
