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
import java.util.Base64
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

/** A re-open pick of another file: the mismatch dialog's Cancel and "Use this file". */
@RunWith(RobolectricTestRunner::class)
class MismatchUseTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHarness(rule)
    private val readOnly by lazy { app.sal2("muistio.sal2", "teksti") }
    private val other by lazy { app.sal2("toinen.sal2", "muuta") }

    /** Opens a file read-only with "always re-open" set, taps Edit and picks another file. */
    private fun pickAnotherFile() {
        app.reset()
        runBlocking { app.app.preferences.setAlwaysReopenForEdit(true) }
        app.launch(readOnly)
        app.unlock()
        app.waitFor("teksti")
        app.clickIcon("Edit")
        app.pick(other)
        app.waitFor("Different file selected")
    }

    @Test
    fun mismatchCanBeCancelledOrUsed() {
        pickAnotherFile()
        app.click("Cancel")
        rule.onNodeWithContentDescription("Edit").assertExists()
        app.clickIcon("Edit")
        app.pick(other)
        app.click("Use this file")
        rule.onNodeWithContentDescription("Done editing").assertExists()
        assertEquals(Uri.fromFile(other), app.activity().getState().sourceUri)
    }
}
