package fi.welvolio.hideit.ui.pin

/** What the PIN dialog asks for. */
enum class PinMode {
    /** The stored PIN, to unlock a saved password. */
    Verify,

    /** The stored PIN, then a new one twice, to change it. */
    VerifyOld,

    /** A new PIN twice, to store it. */
    SetNew,
}
