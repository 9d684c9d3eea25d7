package fi.welvolio.hideit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Starts MainActivity as Android does and plays the user's part. */
class AppHarness(val rule: ComposeTestRule) {
    val app: HideItApp = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    private var clean = false

    /** Each test starts as a freshly installed app: no settings, no passwords. */
    fun reset() {
        freshSettings(app)
        runBlocking { app.repository.clearAllPasswords(keepPin = false) }
        clean = true
    }

    companion object {
        /** A file of the older .sal format that opens with "salasana". */
        val legacySal: ByteArray = Base64.getDecoder().decode(
            "yDEz/DnB3OgEiQzyBa5CqbrXCQBM6c+LcF5LADJ7tr5EbFR5aii30/2aI+lopEJQlXRddkC8pMI+LFU9Qszl4w=="
        )

        /**
         * The settings DataStore is one per process, but Robolectric runs every test in one JVM
         * with a new files folder each: a new process gets a new DataStore on its own file.
         */
        fun freshSettings(app: HideItApp) {
            val delegate = ReflectionHelpers.getStaticField<Any>(Class.forName("fi.welvolio.hideit.AppPreferencesKt"), "dataStore\$delegate")
            ReflectionHelpers.setField(delegate, "INSTANCE", null)
            app.preferences = AppPreferences(app)
        }
    }

    fun file(name: String, bytes: ByteArray): File = File(app.filesDir, name).apply { writeBytes(bytes) }

    fun sal2(name: String, text: String, password: String = "salasana"): File =
        file(name, Sal2Encryptor().encrypt(text.toByteArray(), password))

    fun launch(file: File?, action: String = Intent.ACTION_VIEW): AppHarness {
        if (!clean) reset()
        val intent = if (file == null) Intent(Intent.ACTION_MAIN) else Intent(action, Uri.fromFile(file))
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        rule.waitForIdle()
        return this
    }

    /** The activity now shown: after a re-creation, the one that Robolectric's controller holds. */
    fun activity(): MainActivity {
        lateinit var found: MainActivity
        scenario.onActivity { found = it }
        return controller(found).get()
    }

    private fun controller(activity: MainActivity): ActivityController<MainActivity> =
        ReflectionHelpers.getField(shadowOf(activity), "controller")

    /**
     * Android re-creates an activity with the intent that setIntent() last gave it; Robolectric's
     * controller re-attaches the one it was built with. This hands the controller the intent that
     * the activity holds when it is destroyed to be re-created.
     */
    fun followIntent() {
        val activity = activity()
        val controller = controller(activity)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) ReflectionHelpers.setField(controller, "intent", activity.intent)
        })
    }

    /** Delivers a new intent as Android does for a running activity. */
    fun newIntent(intent: Intent) {
        val activity = activity()
        followIntent()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        rule.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition]; if it never holds, prints what the screens show. */
    fun waitUntil(condition: () -> Boolean) = try {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            rule.waitForIdle()
            Thread.sleep(20)
        }
    } catch (e: Throwable) {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { System.err.println(it.config.toString() + " " + texts(it)) }
        throw e
    }

    private fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    /** Scrolls [text] into view where it stands in a scrolling list, and taps it. */
    fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick().also { rule.waitForIdle() }

    fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick().also { rule.waitForIdle() }

    fun menu(item: String) {
        clickIcon("More")
        click(item)
    }

    fun unlock(password: String = "salasana") {
        rule.onNodeWithText("Password").performTextInput(password)
        click("Open file")
    }

    /** Opens [file] read-only (a VIEW intent), unlocks it and taps Edit. */
    fun editReadOnly(file: File, alwaysReopen: Boolean) {
        reset()
        runBlocking { app.preferences.setAlwaysReopenForEdit(alwaysReopen) }
        launch(file)
        unlock()
        waitFor("teksti")
        clickIcon("Edit")
    }

    /** With "always re-open" set, Edit on [readOnly] opens the picker at once; [other] is picked. */
    fun pickAnotherFile(readOnly: File, other: File) {
        editReadOnly(readOnly, alwaysReopen = true)
        pick(other)
        waitFor("Different file selected")
    }

    /** Answers the system picker that the app started last with [file], or cancels it. */
    fun pick(file: File?) {
        val shadow = shadowOf(activity())
        rule.waitUntil(10_000) { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult
        val result = if (file == null) null else Intent().setData(Uri.fromFile(file))
        // The answer arrives with the test's clock held, which then moves on by a second: a dialog
        // that it opens would otherwise keep the clock running without the screen settling.
        rule.mainClock.autoAdvance = false
        shadow.receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(1_000)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
    }
}
