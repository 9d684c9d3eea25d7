/*
 * Reads and writes four user settings in the app's shared "settings" DataStore. Each setting is a
 * Flow that maps the stored preferences to one value, or to a fixed default when the key was never
 * written. Each setter suspends while it writes its single key, and the matching Flow then emits
 * the new value. The companion keys tie each reader to its writer.
 */
package fi.welvolio.hideit

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's settings file; one instance per process, as DataStore requires. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class AppPreferences(private val context: Context) {
    // Nothing is stored until a setter runs, so collectors first get false here.
    val useBiometric: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[USE_BIOMETRIC] ?: false }

    val fontFamily: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[FONT_FAMILY] ?: "monospace" }

    val fontSize: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[FONT_SIZE] ?: 14 }
        
    val alwaysReopenForEdit: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[ALWAYS_REOPEN_FOR_EDIT] ?: false }

    // DataStore edit runs as an atomic read-modify-write, so this must be called from a coroutine.
    suspend fun setUseBiometric(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[USE_BIOMETRIC] = enabled
        }
    }

    suspend fun setFontFamily(family: String) {
        context.dataStore.edit { preferences ->
            preferences[FONT_FAMILY] = family
        }
    }

    suspend fun setFontSize(size: Int) {
        context.dataStore.edit { preferences ->
            preferences[FONT_SIZE] = size
        }
    }
    
    suspend fun setAlwaysReopenForEdit(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[ALWAYS_REOPEN_FOR_EDIT] = enabled
        }
    }

    // These strings are the stored names, so renaming one makes its saved value unreadable and the
    // Flow falls back to its default.
    companion object {
        val USE_BIOMETRIC = booleanPreferencesKey("use_biometric")
        val FONT_FAMILY = stringPreferencesKey("font_family")
        val FONT_SIZE = intPreferencesKey("font_size")
        val ALWAYS_REOPEN_FOR_EDIT = booleanPreferencesKey("always_reopen_for_edit")
    }
}
