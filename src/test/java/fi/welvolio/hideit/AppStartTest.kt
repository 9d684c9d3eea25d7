/*
 * Starts MainActivity through AppHarness under Robolectric and Compose, with either a file intent
 * or none. Each test then clicks, picks files and waits on visible texts to check which screen
 * follows.
 */
package fi.welvolio.hideit

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHarness(rule)

    @Test
    fun sal2FileOpensWithItsPassword() {
        app.launch(app.sal2("muistio.sal2", "Salainen muistio\nrivi kaksi\n"))
        app.waitFor("muistio.sal2")
        app.unlock()
        app.waitFor("rivi kaksi", substring = true)
    }

    @Test
    fun salFileOpensWithItsPassword() {
        app.launch(app.file("vanha.sal", AppHarness.legacySal))
        app.unlock()
        app.waitFor("Ensimmäinen osa", substring = true)
    }

    @Test
    fun wrongAndBlankPasswordsShowTheirMessages() {
        app.launch(app.sal2("muistio.sal2", "teksti"))
        // Pressing Open file before typing a password gives the blank-password message, and a
        // wrong password then gives the authentication message.
        app.click("Open file")
        app.waitFor("Enter a password")
        app.unlock("väärä")
        app.waitFor("Authentication failed — wrong password or file tampered")
    }

    @Test
    fun fileOfAnotherTypeIsRefused() {
        app.launch(app.file("muistio.txt", "teksti".toByteArray()))
        // A .txt file is not opened; the start screen with its Open exported key button is shown
        // instead.
        app.waitFor("Open exported key")
    }

    @Test
    fun noFileThenPickedFileReachesThePasswordScreen() {
        val file = app.sal2("valittu.sal2", "teksti")
        app.launch(null)
        app.click("Open exported key")
        // followIntent and pick answer the button's outgoing intent with the chosen file, as a
        // file picker would.
        app.followIntent()
        app.pick(file)
        app.waitFor("valittu.sal2")
        app.waitFor("Open file")
    }

    @Test
    fun newIntentReplacesTheFile() {
        app.launch(app.sal2("eka.sal2", "eka"))
        val second = app.sal2("toka.sal2", "toka")
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(second)).setClass(app.app, MainActivity::class.java))
        app.waitFor("toka.sal2")
        app.unlock()
        // This is an exact match, so the text must be the second file's content alone.
        app.waitFor("toka", substring = false)
    }

    @Test
    fun backOnThePasswordScreenFinishesTheActivity() {
        app.launch(app.sal2("muistio.sal2", "teksti"))
        val activity = app.activity()
        // Back on the password screen must leave the app, so the activity should be finishing once
        // Compose is idle.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertTrue(activity.isFinishing)
    }
}
