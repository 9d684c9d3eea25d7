/*
 * Groups bytes, a password and a suggested name; the array field compares by reference in equals.
 */
package fi.welvolio.hideit.ui.content

internal data class PendingSaveAs(
    val bytes: ByteArray,
    val password: String,
    val suggestedName: String,
)
