/*
 * Checks that the app's preference flows read their defaults after AppHarness.freshSettings, and
 * that each flow then reports the value written through its setter. Each first() takes the current
 * value of a flow.
 */
package fi.welvolio.hideit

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
        val context: HideItApp = ApplicationProvider.getApplicationContext()
        AppHarness.freshSettings(context)
        val preferences = context.preferences
        // The defaults, in order, are biometric off, the monospace font, size 14 and no automatic
        // re-open for editing.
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
