package fi.welvolio.hideit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does, under Robolectric: MainActivity with a VIEW or EDIT intent for
 * the file given in -Dhideit.file (with -Dhideit.action=EDIT for EDIT), or with none. Prints the
 * texts of the first screen and writes its picture to -Dhideit.png (target/first-screen.png).
 * Run it with the README's command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val path = System.getProperty("hideit.file").orEmpty()
        val context = ApplicationProvider.getApplicationContext<HideItApp>()
        val intent = if (path.isEmpty()) Intent(Intent.ACTION_MAIN) else {
            val action = if (System.getProperty("hideit.action") == "EDIT") Intent.ACTION_EDIT else Intent.ACTION_VIEW
            Intent(action, Uri.fromFile(File(path).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).use { scenario ->
            rule.waitForIdle()
            println("---- first screen ----")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            println("----------------------")
            scenario.onActivity { activity ->
                val png = File(System.getProperty("hideit.png") ?: "target/first-screen.png").absoluteFile
                try {
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("picture: $png")
                } catch (e: Throwable) {
                    println("no picture: this machine cannot draw ($e)")
                }
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            node.children.flatMap { texts(it) }
}
