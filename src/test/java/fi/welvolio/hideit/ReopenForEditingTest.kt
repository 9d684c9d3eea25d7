/*
 * Editing a read-only file with automatic re-open turned off asks first. Ticking the dialog's
 * toggle and re-opening the same file leads to editing and stores the always-re-open preference.
 */
package fi.welvolio.hideit

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Re-opening a read-only file for editing. */
@RunWith(RobolectricTestRunner::class)
class ReopenForEditingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHarness(rule)
    private val readOnly by lazy { app.sal2("muistio.sal2", "teksti") }

    @Test
    fun readOnlyFileIsReopenedForEditing() {
        app.editReadOnly(readOnly, alwaysReopen = false)
        app.waitFor("Re-open for editing")
        // The dialog's toggle is the only toggleable node on screen.
        rule.onNode(isToggleable()).performClick()
        app.click("Re-open")
        app.pick(readOnly)
        rule.onNodeWithContentDescription("Done editing").assertExists()
        // The preference is not known to be written by the time editing shows, so it is polled
        // until it reads true.
        app.waitUntil { runBlocking { app.app.preferences.alwaysReopenForEdit.first() } }
    }
}
