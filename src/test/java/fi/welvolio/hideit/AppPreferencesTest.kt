package fi.welvolio.hideit

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    @Test
    fun defaultsThenWrittenValues() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        context.dataStore.edit { it.clear() }
        val preferences = AppPreferences(context)
        assertEquals(listOf(false, "monospace", 14, false), listOf(preferences.useBiometric.first(),
            preferences.fontFamily.first(), preferences.fontSize.first(), preferences.alwaysReopenForEdit.first()))
        preferences.setUseBiometric(true)
        preferences.setFontFamily("serif")
        preferences.setFontSize(20)
        preferences.setAlwaysReopenForEdit(true)
        assertEquals(listOf(true, "serif", 20, true), listOf(preferences.useBiometric.first(),
            preferences.fontFamily.first(), preferences.fontSize.first(), preferences.alwaysReopenForEdit.first()))
    }
}
