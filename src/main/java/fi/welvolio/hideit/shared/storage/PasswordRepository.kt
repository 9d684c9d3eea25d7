package fi.welvolio.hideit.shared.storage

/**
 * Repository for storing and retrieving password-protected document credentials
 */
interface PasswordRepository {
    /**
     * Returns if the storage has PIN for the user.
     */
    suspend fun hasPin(): Boolean

    /**
     * Returns the current PIN value set
     */
    suspend fun getPin(): String?
    /**
     * Saves a PIN to the [PasswordRepository]
     */
    suspend fun setPin(pin: String)

    /**
     * Returns if the [pin] matches the one stored, `false` if no PIN set
     */
    suspend fun checkPin(pin: String): Boolean

    /**
     * Checks if a password exists for the given document path
     */
    suspend fun hasPassword(documentPath: String): Boolean

    /**
     * Retrieves the password for a given document path
     * Returns null if no password is stored
     */
    suspend fun getPassword(documentPath: String): String?

    /**
     * Stores a password for a given document path
     */
    suspend fun setPassword(documentPath: String, password: String)

    /**
     * Removes a stored password for the given document path
     */
    suspend fun removePassword(documentPath: String)

    /**
     * Clears all stored passwords, keeping the PIN if [keepPin] is `true`
     */
    suspend fun clearAllPasswords(keepPin: Boolean)
}
