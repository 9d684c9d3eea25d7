/*
 * Tests the rules of PasswordViewModel and SettingsViewModel against HideItApp's real repository,
 * decryptors and preferences. Work started by the view models finishes on the main looper, so the
 * until helper idles that looper and polls until a state holds. The password tests use one sal2
 * file encrypted with the password salasana.
 */
package fi.welvolio.hideit.ui

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.welvolio.hideit.AppHarness
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.HideItApp
import fi.welvolio.hideit.MainActivity
import fi.welvolio.hideit.biometric.BiometricHelper
import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import fi.welvolio.hideit.shared.model.SalFile
import fi.welvolio.hideit.ui.password.PasswordViewModel
import fi.welvolio.hideit.ui.pin.PinMode
import fi.welvolio.hideit.ui.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<HideItApp>()
    private val file = SalFile(Sal2Encryptor().encrypt("teksti".toByteArray(), "salasana"), "a.sal2", "file:///a.sal2")

    /** Runs the main looper until [condition] holds, as the app's main thread would. */
    private fun until(condition: () -> Boolean) {
        // After ten seconds check throws IllegalStateException, so a state that never arrives
        // fails the test instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * By default this uses a fresh AppViewModel holding file; pass one in to read the decrypted
     * content it receives.
     */
    private fun passwordViewModel(appViewModel: AppViewModel = AppViewModel().apply { setCurrentFile(file) }) =
        PasswordViewModel(appViewModel, app.repository, app.salDecryptor, app.sal2Decryptor, app.preferences)

    @Before
    fun clear() = runBlocking {
        // Each test starts from the default settings, with no PIN and no saved passwords.
        AppHarness.freshSettings(app)
        app.repository.clearAllPasswords(keepPin = false)
    }

    @Test
    fun passwordMustBeGivenAndRight() {
        val vm = passwordViewModel()
        vm.openFile()
        // A blank password is refused at once, so no waiting is needed; a wrong one is found only
        // after decryption, hence until.
        assertEquals("Enter a password", vm.uiState.value.errorMessage)
        vm.onPasswordChanged("väärä")
        vm.openFile()
        until { vm.uiState.value.errorMessage != null }
        assertEquals("Authentication failed — wrong password or file tampered", vm.uiState.value.errorMessage)
    }

    @Test
    fun savingThePasswordNeedsAPin() {
        val appViewModel = AppViewModel().apply { setCurrentFile(file) }
        val vm = passwordViewModel(appViewModel)
        vm.onPasswordChanged("salasana")
        vm.onSavePasswordChanged(true)
        vm.openFile()
        until { vm.uiState.value.errorMessage != null }
        // With Save password on and no PIN, opening fails and nothing reaches the AppViewModel.
        // Once a PIN exists, the same view model decrypts the file to teksti and stores salasana
        // under the document path.
        assertTrue(vm.uiState.value.errorMessage!!.startsWith("Password cannot be saved — no PIN is set."))
        assertNull(appViewModel.decryptedContent)
        runBlocking { app.repository.setPin("1234") }
        vm.openFile()
        until { vm.uiState.value.decryptionSuccess }
        assertEquals("teksti", appViewModel.decryptedContent)
        assertEquals("salasana", runBlocking { app.repository.getPassword(file.documentPath) })
    }

    @Test
    fun entryOffersBiometricsOrThePin() {
        // With nothing saved, a fresh view model offers neither the PIN dialog nor biometrics.
        until { passwordViewModel().uiState.value.let { !it.showPinDialog && !it.triggerBiometric } }
        runBlocking {
            app.repository.setPin("1234")
            app.repository.setPassword(file.documentPath, "salasana")
        }
        val withPin = passwordViewModel()
        until { withPin.uiState.value.showPinDialog }
        // With a PIN and a saved password, entry asks for the PIN in Verify mode. Once biometrics
        // are enabled in preferences, a new view model triggers biometrics instead and does not
        // show the PIN dialog.
        assertEquals(PinMode.Verify, withPin.uiState.value.pinMode)
        runBlocking { app.preferences.setUseBiometric(true) }
        val withBiometric = passwordViewModel()
        until { withBiometric.uiState.value.triggerBiometric }
        assertFalse(withBiometric.uiState.value.showPinDialog)
    }

    private fun settingsViewModel(): SettingsViewModel {
        // BiometricHelper takes an activity, so a full MainActivity is built and set up first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return SettingsViewModel(app.repository, app.preferences, BiometricHelper(activity))
    }

    @Test
    fun fontSizeStaysWithinTenToTwentyEight() {
        runBlocking { app.preferences.setFontSize(20) }
        val vm = settingsViewModel()
        // The stored values are read first; a change made before that would be overwritten.
        until { vm.uiState.value.fontSize == 20 }
        // A size of 40 is clamped to 28 and 5 is clamped to 10, and the clamped 10 is what the
        // preferences store.
        vm.onFontSizeChanged(40)
        until { vm.uiState.value.fontSize == 28 }
        vm.onFontSizeChanged(5)
        until { vm.uiState.value.fontSize == 10 }
        assertEquals(10, runBlocking { app.preferences.fontSize.first() })
    }

    @Test
    fun clearingPasswordsKeepsThePin() {
        runBlocking {
            app.repository.setPin("1234")
            app.repository.setPassword(file.documentPath, "salasana")
        }
        val vm = settingsViewModel()
        vm.onClearPasswordsClicked()
        until { vm.uiState.value.message == "Saved passwords cleared." }
        assertTrue(runBlocking { app.repository.checkPin("1234") })
        assertFalse(runBlocking { app.repository.hasPassword(file.documentPath) })
    }

    @Test
    fun biometricNeedsHardwareAndAGoodScan() {
        val vm = settingsViewModel()
        val manager = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        manager.setCanAuthenticate(false)
        vm.onUseBiometricChanged(true)
        // Without hardware, the switch is refused at once with a message and stays off.
        assertEquals("No biometric hardware available or no fingerprint enrolled.", vm.uiState.value.message)
        assertFalse(vm.uiState.value.useBiometric)
        manager.setCanAuthenticate(true)
        vm.onUseBiometricChanged(true)
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // With hardware, enabling opens a prompt, and ending that prompt with an error leaves the
        // switch off both in the UI state and in the stored preferences.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Canceled")
        until { vm.uiState.value.message?.startsWith("Could not enable biometric") == true }
        assertFalse(vm.uiState.value.useBiometric)
        assertFalse(runBlocking { app.preferences.useBiometric.first() })
    }
}
