package fi.welvolio.hideit.shared.model

/**
 * An opened file as read from its URI: the encrypted bytes, the name shown to the user (its
 * extension picks the decryptor) and the document path that keys its saved password.
 */
class SalFile(
    val bytes: ByteArray,
    val displayName: String,
    val documentPath: String,
)
