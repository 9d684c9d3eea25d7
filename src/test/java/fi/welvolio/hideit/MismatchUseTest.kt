/*
 * After the user picks a file other than the open one, a mismatch dialog appears. Cancel keeps the
 * read-only view with its Edit icon. Use this file switches to editing and makes the picked file
 * the activity's source URI.
 */
package fi.welvolio.hideit

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A re-open pick of another file: the mismatch dialog's Cancel and "Use this file". */
@RunWith(RobolectricTestRunner::class)
class MismatchUseTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHarness(rule)
    /**
     * Both files are created on first use inside the test, not when the class is constructed.
     */
    private val readOnly by lazy { app.sal2("muistio.sal2", "teksti") }
    private val other by lazy { app.sal2("toinen.sal2", "muuta") }

    @Test
    fun mismatchCanBeCancelledOrUsed() {
        app.pickAnotherFile(readOnly, other)
        app.click("Cancel")
        rule.onNodeWithContentDescription("Edit").assertExists()
        app.clickIcon("Edit")
        app.pick(other)
        app.click("Use this file")
        rule.onNodeWithContentDescription("Done editing").assertExists()
        assertEquals(Uri.fromFile(other), app.activity().getState().sourceUri)
    }
}
