/*
 * Wires the app's four screens into a Compose navigation graph that starts at the password screen.
 * The shared objects passed into HideItNavGraph go to per-destination view-model factories, so
 * each view model is scoped to its own back stack entry. Unlocking opens content and removes
 * password from the stack, and opening a new file returns to password and drops content. The
 * content screen reads the decrypted text and current file from AppViewModel.
 */
package fi.welvolio.hideit.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import fi.welvolio.hideit.AppPreferences
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.biometric.BiometricHelper
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import fi.welvolio.hideit.shared.crypto.SalDecryptor
import fi.welvolio.hideit.shared.storage.PasswordRepository
import fi.welvolio.hideit.ui.about.AboutScreen
import fi.welvolio.hideit.ui.content.ContentScreen
import fi.welvolio.hideit.ui.content.ContentViewModel
import fi.welvolio.hideit.ui.content.ContentViewModelFactory
import fi.welvolio.hideit.ui.password.PasswordScreen
import fi.welvolio.hideit.ui.password.PasswordViewModel
import fi.welvolio.hideit.ui.password.PasswordViewModelFactory
import fi.welvolio.hideit.ui.settings.SettingsScreen
import fi.welvolio.hideit.ui.settings.SettingsViewModel
import fi.welvolio.hideit.ui.settings.SettingsViewModelFactory

@Composable
fun HideItNavGraph(
    appViewModel: AppViewModel,
    passwordRepository: PasswordRepository,
    decryptor: SalDecryptor,
    sal2Decryptor: Sal2Decryptor,
    appPreferences: AppPreferences,
    onExit: () -> Unit,
) {
    val navController = rememberNavController()
    // The cast throws ClassCastException if this composition is hosted by an activity that is not
    // a FragmentActivity.
    val context = LocalContext.current as FragmentActivity
    // The password and settings destinations both receive this one helper instance.
    val biometricHelper = BiometricHelper(context)

    NavHost(navController = navController, startDestination = "password") {
        composable("password") {
            val vm: PasswordViewModel = viewModel(
                factory = PasswordViewModelFactory(
                    appViewModel, passwordRepository, decryptor, sal2Decryptor, appPreferences
                )
            )
            PasswordScreen(
                viewModel = vm,
                passwordRepository = passwordRepository,
                biometricHelper = biometricHelper,
                onUnlocked = {
                    navController.navigate("content") {
                        // Removing the password entry means Back from content leaves the graph
                        // rather than returning to the lock screen.
                        popUpTo("password") { inclusive = true }
                    }
                },
                onExit = onExit,
            )
        }

        composable("content") {
            val vm: ContentViewModel = viewModel(
                factory = ContentViewModelFactory(
                    appPreferences, appViewModel.decryptedContent ?: ""
                )
            )
            ContentScreen(
                viewModel = vm,
                fileName = appViewModel.currentFile?.displayName ?: "",
                appViewModel = appViewModel,
                passwordRepository = passwordRepository,
                onNavigateToSettings = { navController.navigate("settings") },
                onNavigateToAbout = { navController.navigate("about") },
                onOpenNewFile = {
                    navController.navigate("password") {
                        popUpTo("content") { inclusive = true }
                    }
                },
                onSaveAsComplete = {
                    navController.navigate("content") {
                        // Popping the current content entry and navigating to content again
                        // creates a fresh entry. Its new ContentViewModel then picks up the
                        // updated decryptedContent and file name.
                        popUpTo("content") { inclusive = true }
                    }
                },
            )
        }

        composable("settings") {
            val vm: SettingsViewModel = viewModel(
                factory = SettingsViewModelFactory(passwordRepository, appPreferences, biometricHelper)
            )
            SettingsScreen(
                viewModel = vm,
                passwordRepository = passwordRepository,
                onBack = { navController.popBackStack() },
            )
        }

        composable("about") {
            AboutScreen(onBack = { navController.popBackStack() })
        }
    }
}
