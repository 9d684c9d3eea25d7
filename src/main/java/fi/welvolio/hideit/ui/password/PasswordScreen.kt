/*
 * Ties the lock screen to PasswordViewModel's state flow: flags in the state start the biometric
 * prompt and the move past the lock screen, while the body draws the form from the same collected
 * state.
 */
package fi.welvolio.hideit.ui.password

import androidx.activity.compose.BackHandler
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import fi.welvolio.hideit.biometric.BiometricHelper
import fi.welvolio.hideit.shared.storage.PasswordRepository
import unnamed.ScreenLambda

/**
 * The lock screen: the password form, the PIN dialog and the biometric prompt when the state asks
 * for them. Back leaves the app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordScreen(
    viewModel: PasswordViewModel,
    passwordRepository: PasswordRepository,
    biometricHelper: BiometricHelper,
    onUnlocked: () -> Unit,
    onExit: () -> Unit,
) {
    val uiState = viewModel.uiState.collectAsState()
    BackHandler(onBack = onExit)
    // Runs again each time triggerBiometric changes; authenticate only shows the prompt, so
    // onBiometricHandled is called at once, before success or error comes back through the
    // callbacks.
    LaunchedEffect(uiState.value.triggerBiometric) {
        if (uiState.value.triggerBiometric) {
            biometricHelper.authenticate(
                title = "Unlock ${uiState.value.fileName}",
                subtitle = "Scan your fingerprint to use the saved password",
                onSuccess = { viewModel.onBiometricSuccess() },
                onError = { viewModel.onBiometricError(it) },
            )
            viewModel.onBiometricHandled()
        }
    }
    // Keyed on the flag, so onUnlocked runs once when it turns true, not on every recomposition.
    LaunchedEffect(uiState.value.decryptionSuccess) {
        if (uiState.value.decryptionSuccess) onUnlocked()
    }
    // The body gets the scaffold padding so it sits below the top bar.
    Scaffold(topBar = { TopAppBar(title = { Text("HideIt") }) }) { padding ->
        ScreenLambda(passwordRepository, viewModel, uiState, 0)(padding, currentComposer, 0)
    }
}
