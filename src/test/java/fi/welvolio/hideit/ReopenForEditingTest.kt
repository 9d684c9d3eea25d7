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

/** Re-opening a read-only file for editing. */
@RunWith(RobolectricTestRunner::class)
class ReopenForEditingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHarness(rule)

    private val readOnly by lazy { app.sal2("muistio.sal2", "teksti") }

    /** Opens a file read-only (VIEW) and taps Edit. */
    private fun editReadOnly(alwaysReopen: Boolean) {
        app.reset()
        runBlocking { app.app.preferences.setAlwaysReopenForEdit(alwaysReopen) }
        app.launch(readOnly)
        app.unlock()
        app.waitFor("teksti")
        app.clickIcon("Edit")
    }

    @Test
    fun readOnlyFileIsReopenedForEditing() {
        editReadOnly(alwaysReopen = false)
        app.waitFor("Re-open for editing")
        rule.onNode(isToggleable()).performClick()
        app.click("Re-open")
        app.pick(readOnly)
        rule.onNodeWithContentDescription("Done editing").assertExists()
        app.waitUntil { runBlocking { app.app.preferences.alwaysReopenForEdit.first() } }
    }
}
