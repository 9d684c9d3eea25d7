/*
 * Places PinDialog alone in MainActivity's Compose view and types PINs on its keypad. This checks
 * the Verify, VerifyOld and SetNew flows against the app's repository, and onSuccess only counts
 * calls in successes.
 */
package fi.welvolio.hideit.ui.pin

import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fi.welvolio.hideit.HideItApp
import fi.welvolio.hideit.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinDialogTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so the repository is looked up through the current activity's application
     * on each use.
     */
    private val repository get() = (rule.activity.application as HideItApp).repository
    private var successes = 0

    private fun show(mode: PinMode, pin: String?) {
        // Clears all stored data, then sets a PIN only when one is given, so SetNew starts with no
        // PIN.
        runBlocking { repository.clearAllPasswords(keepPin = false); pin?.let { repository.setPin(it) } }
        rule.runOnUiThread {
            // Expects a ComposeView as the first child of the activity's content view, and
            // replaces its content with the dialog.
            val root = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
            root.setContent { PinDialog(repository, mode, onSuccess = { successes++ }, onDismiss = {}) }
        }
    }

    private fun enter(pin: String) {
        // Each digit is a button labelled with that digit, and OK submits the entry.
        pin.forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun verifyChecksTheStoredPin() {
        show(PinMode.Verify, "1234")
        enter("1235")
        // A wrong PIN shows "Wrong PIN" and does not call onSuccess.
        waitFor("Wrong PIN")
        assertEquals(0, successes)
        enter("1234")
        rule.waitUntil(5_000) { successes == 1 }
    }

    @Test
    fun verifyOldThenAsksForTheNewPin() {
        show(PinMode.VerifyOld, "1234")
        enter("1234")
        // Once the old PIN is right, VerifyOld moves on to entering and confirming a new PIN,
        // which is then stored.
        waitFor("Enter new PIN")
        enter("5678")
        waitFor("Confirm new PIN")
        enter("5678")
        rule.waitUntil(5_000) { successes == 1 }
        assertTrue(runBlocking { repository.checkPin("5678") })
    }

    @Test
    fun setNewNeedsTheSamePinTwice() {
        show(PinMode.SetNew, null)
        enter("1234")
        enter("4321")
        // A mismatch goes back to "Enter new PIN", and the 1 typed and then removed with Del must
        // not count toward the next entry.
        waitFor("PINs do not match")
        waitFor("Enter new PIN")
        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("Del").performClick()
        enter("2468")
        enter("2468")
        rule.waitUntil(5_000) { successes == 1 }
        assertTrue(runBlocking { repository.checkPin("2468") })
    }
}
