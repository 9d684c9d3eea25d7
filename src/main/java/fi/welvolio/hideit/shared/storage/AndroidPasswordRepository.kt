/*
 * Stores the app PIN and per-document passwords as strings in one encrypted preferences file,
 * using document paths directly as keys and a fixed key for the PIN. Reads and writes switch to
 * the IO dispatcher. The has and check methods build on getPin or getPassword, so both kinds of
 * entry share one store and one clear operation.
 */
package fi.welvolio.hideit.shared.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android implementation of PasswordRepository
 * Uses EncryptedSharedPreferences (Android Jetpack Security)
 */
class AndroidPasswordRepository(context: Context) : PasswordRepository {

    companion object {
        private const val PIN_KEY: String = "PINVALUE"
    }

    private val prefs: SharedPreferences

    /**
     * The master key is created or loaded before the preferences file is opened, because both key
     * and value encryption depend on it.
     */
    init {
        val masterKey: MasterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        prefs = EncryptedSharedPreferences.create(
            context,
            "hideit_passwords",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override suspend fun hasPin(): Boolean {
        return getPin() != null
    }

    override suspend fun getPin(): String? = withContext(Dispatchers.IO) {
        prefs.getString(PIN_KEY, null)
    }

    override suspend fun setPin(pin: String) = withContext(Dispatchers.IO) {
        prefs.edit().putString(PIN_KEY, pin).apply()
    }

    /**
     * A missing PIN yields null, which never equals the non-null argument, so the check fails when
     * no PIN is set.
     */
    override suspend fun checkPin(pin: String): Boolean {
        val storedPin: String? = getPin()
        return storedPin == pin
    }

    override suspend fun hasPassword(documentPath: String): Boolean {
        return getPassword(documentPath) != null
    }

    override suspend fun getPassword(documentPath: String): String? = withContext(Dispatchers.IO) {
        prefs.getString(documentPath, null)
    }

    override suspend fun setPassword(documentPath: String, password: String) = withContext(Dispatchers.IO) {
        prefs.edit().putString(documentPath, password).apply()
    }

    override suspend fun removePassword(documentPath: String) = withContext(Dispatchers.IO) {
        prefs.edit().remove(documentPath).apply()
    }

    override suspend fun clearAllPasswords(keepPin: Boolean) = withContext(Dispatchers.IO) {
        // The PIN is read before clear() because clearing removes every key, the PIN included;
        // setPin then writes it back.
        val pinValue: String? = if (keepPin) getPin() else null
        prefs.edit().clear().apply()
        if (pinValue != null) {
            setPin(pinValue)
        }
    }

}
