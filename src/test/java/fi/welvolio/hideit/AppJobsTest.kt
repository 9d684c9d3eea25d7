/*
 * Runs the app end to end under Robolectric through AppHarness: each test launches MainActivity
 * with a file intent, drives the screens by their texts and icon descriptions, and checks what is
 * shown or what ends up in files, repository and preferences. The harness resets only on its first
 * launch or an explicit reset, so state survives a relaunch within a test, and a test that seeds
 * state must reset before launching.
 */
package fi.welvolio.hideit

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * An empty rule, since the harness starts the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHarness(rule)
    private val repository get() = app.app.repository

    /**
     * Waiting for the OK key makes sure the dialog is open; the dialog clears its pad after each
     * OK, so a new PIN takes two calls, one per entry.
     */
    private fun enterPin(pin: String) {
        app.waitFor("OK")
        pin.forEach { app.click(it.toString()) }
        app.click("OK")
    }

    /**
     * Closing the scenario gives a fresh activity; launch does not reset again, so saved PINs,
     * passwords and settings carry over.
     */
    private fun relaunch(file: File, action: String = Intent.ACTION_VIEW) {
        app.scenario.close()
        app.launch(file, action)
    }

    private fun decrypt(file: File, password: String) = String(Sal2Decryptor().decrypt(file.readBytes(), password))

    @Test
    fun pinKeepsThePasswordForTheNextOpening() {
        val file = app.sal2("muistio.sal2", "Salainen muistio\n")
        app.launch(file)
        // Ticking the box to save the password while no PIN is set only yields a warning, and the
        // box is unticked before opening.
        rule.onNode(isToggleable()).performClick()
        app.unlock()
        app.waitFor("Password cannot be saved — no PIN is set.", substring = true)
        rule.onNode(isToggleable()).performClick()
        app.click("Open file")
        app.waitFor("Salainen muistio", substring = true)
        app.menu("Settings")
        app.click("Set PIN")
        // Set PIN starts at the new-PIN step, so two entries of 1234 store it and the button turns
        // into Change PIN.
        enterPin("1234")
        enterPin("1234")
        app.waitFor("Change PIN")
        app.clickIcon("Back")
        // The file is opened again through the picker, this time with the box ticked, so its
        // password is saved under the PIN.
        app.menu("Open file…")
        app.pick(file)
        rule.onNode(isToggleable()).performClick()
        app.unlock()
        app.waitFor("Salainen muistio", substring = true)

        relaunch(file)
        // On the next launch the saved password makes the lock screen ask for the PIN first.
        app.waitFor("Enter PIN")
        enterPin("1234")
        // The saved password is read off the main thread; it ticks the box when it is filled in.
        app.waitUntil { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        app.click("Open file")
        app.waitFor("Salainen muistio", substring = true)
    }

    @Test
    fun biometricUnlocksTheSavedPassword() {
        val file = app.sal2("muistio.sal2", "Salainen muistio\n")
        // Reset comes before the seeded PIN and password, since the first launch would otherwise
        // wipe them.
        app.reset()
        runBlocking {
            repository.setPin("1234")
            // The key is the same URI string that the launch intent carries.
            repository.setPassword(Uri.fromFile(file).toString(), "salasana")
        }
        app.launch(file)
        Shadow.extract<ShadowBiometricManager>(app.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        app.waitFor("Enter PIN")
        app.click("Cancel")
        rule.onNode(isToggleable()).performClick()
        app.unlock()
        app.waitFor("Salainen muistio", substring = true)
        app.menu("Settings")
        // The first toggle in settings turns biometrics on, which asks for a successful prompt
        // before confirming.
        rule.onAllNodes(isToggleable())[0].performClick()
        app.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor("Biometric enabled successfully.")

        relaunch(file)
        // After the relaunch the prompt opens by itself, and its success alone opens the file.
        app.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor("Salainen muistio", substring = true)
    }

    @Test
    fun searchCountsStepsAndHighlights() {
        // Lowercase "rivi" appears twice and "RIVI" once; the count of three shows that matching
        // ignores case.
        val text = "rivi yksi\nrivi kaksi\nRIVI kolme\n"
        app.launch(app.sal2("haku.sal2", text))
        app.unlock()
        app.waitFor("rivi yksi", substring = true)
        app.clickIcon("Search")
        rule.onNode(hasSetTextAction()).performTextInput("rivi")
        app.waitFor("1/3")
        app.clickIcon("Next match")
        app.waitFor("2/3")
        app.clickIcon("Previous match")
        // Going back twice from 2/3 passes 1/3 and wraps to 3/3, the uppercase match.
        app.clickIcon("Previous match")
        app.waitFor("3/3")
        val shown = rule.onNodeWithText("rivi yksi", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first()
        val current = shown.spanStyles.single { it.item.background == Color(0xFFFF8F00) }
        // Its start is 21: "rivi yksi\n" has 10 characters and "rivi kaksi\n" 11, and only the
        // current match carries that background; all three matches carry a span.
        assertEquals(text.indexOf("RIVI"), current.start)
        assertEquals(3, shown.spanStyles.size)
    }

    @Test
    fun sectionsSheetFiltersAndScrolls() {
        // Sixty filler lines put each later section well below the first screen.
        val filler = (1..60).joinToString("\n") { "rivi $it" }
        val text = "Muistio\n==\nAlku\n$filler\n==\nToinen osa\n$filler\n==\nKolmas\nloppu\n"
        app.launch(app.sal2("osat.sal2", text))
        app.unlock()
        app.waitFor("Muistio", substring = true)
        app.menu("Sections")
        listOf("Muistio", "Alku", "Kolmas", "Toinen osa").forEach { app.waitFor(it) }
        // Typing t*n must hide Alku while Toinen osa stays listed.
        rule.onNode(hasSetTextAction() and hasText("Filter sections")).performTextInput("t*n")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Alku").fetchSemanticsNodes().isEmpty() }
        app.click("Toinen osa")
        // Picking a section closes the sheet; a scroll position above zero shows the text moved
        // down to it.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Go to section").fetchSemanticsNodes().isEmpty() }
        val scroll = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        assertTrue(scroll.value() > 0f)
    }

    @Test
    fun editedFileIsSavedInPlace() {
        val file = app.sal2("muokattava.sal2", "vanha teksti")
        // An EDIT intent opens the file writable, so Save writes back to the same file.
        app.launch(file, Intent.ACTION_EDIT)
        app.unlock()
        app.waitFor("vanha teksti")
        app.clickIcon("Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("uusi teksti")
        app.clickIcon("Done editing")
        app.clickIcon("Save")
        // Decryption failures while waiting count as not saved yet.
        rule.waitUntil(10_000) { runCatching { decrypt(file, "salasana") }.getOrNull() == "uusi teksti" }
    }

    @Test
    fun saveAsChecksThenMakesTheNewFileCurrent() {
        app.launch(app.file("vanha.sal", AppHarness.legacySal))
        app.unlock()
        app.waitFor("Ensimmäinen osa", substring = true)
        // Save as… first shows a dialog answered with OK; the form then rejects an empty name, an
        // empty password and unmatched passwords, in that order.
        app.menu("Save as…")
        app.click("OK")
        val name = rule.onNode(hasSetTextAction() and hasText("File name"))
        name.performTextClearance()
        app.click("Save")
        app.waitFor("File name must not be empty")
        name.performTextInput("uusi")
        app.click("Save")
        app.waitFor("Password must not be empty")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("eka")
        rule.onNode(hasSetTextAction() and hasText("Confirm password")).performTextInput("toka")
        app.click("Save")
        app.waitFor("Passwords do not match")
        rule.onNode(hasSetTextAction() and hasText("Confirm password")).performTextReplacement("eka")
        app.click("Save")
        val target = File(app.app.filesDir, "uusi.sal2")
        // The picker is answered with a .sal2 file, which must decrypt with the new password and
        // become the current file.
        app.pick(target)
        app.waitFor("uusi.sal2")
        assertEquals("Salainen muistio\n==\nEnsimmäinen osa\nrivi kaksi\n", decrypt(target, "eka"))
        assertEquals(target.name, app.activity().getState().currentFile?.displayName)
    }

    @Test
    fun openingAnotherFileAsksToDiscardChanges() {
        // Edited but unsaved text makes opening another file ask to discard; after Discard, the
        // picked file shows its own lock screen.
        app.launch(app.sal2("muistio.sal2", "teksti"), Intent.ACTION_EDIT)
        val other = app.sal2("toinen.sal2", "muuta")
        app.unlock()
        app.clickIcon("Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("muutettu")
        app.clickIcon("Done editing")
        app.menu("Open file…")
        app.waitFor("Discard changes?")
        app.click("Discard")
        app.pick(other)
        app.waitFor("toinen.sal2")
        app.waitFor("Open file")
    }

    @Test
    fun settingsChangeTheTextAndKeepThePin() {
        app.reset()
        // The font size is stored after a reset and before launch, so the launch keeps it.
        runBlocking { app.app.preferences.setFontSize(27) }
        app.launch(app.sal2("muistio.sal2", "teksti"))
        app.unlock()
        app.waitFor("teksti")
        app.menu("Settings")
        app.waitFor("27 sp")
        app.click("Serif")
        app.click("+")
        app.waitFor("28 sp")
        rule.onNodeWithText("+").assertIsNotEnabled()
        // The second toggle is always re-open for edit, read back from preferences at the end.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        app.click("Set PIN")
        enterPin("1234")
        enterPin("1234")
        app.waitFor("Change PIN")
        app.click("Change PIN")
        // Change PIN starts by asking for the current one; cancelling leaves the PIN as it was,
        // and clearing passwords later keeps it too.
        app.waitFor("Enter current PIN")
        app.click("Cancel")
        app.click("Clear passwords")
        app.waitFor("Saved passwords cleared.")
        assertTrue(runBlocking { repository.checkPin("1234") })
        assertTrue(runBlocking { app.app.preferences.alwaysReopenForEdit.first() })
        app.clickIcon("Back")
        val layouts = mutableListOf<TextLayoutResult>()
        // The layout action fills the list, from which the font size and family that reach the
        // text are read.
        rule.onNodeWithText("teksti").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(28.sp, layouts.single().layoutInput.style.fontSize)
        assertEquals(FontFamily.Serif, layouts.single().layoutInput.style.fontFamily)
    }

    @Test
    fun aboutShowsTheVersion() {
        app.launch(app.sal2("muistio.sal2", "teksti"))
        app.unlock()
        app.menu("About")
        app.waitFor("Version 1.0")
    }
}
