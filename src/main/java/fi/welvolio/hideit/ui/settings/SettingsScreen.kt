/*
 * Wraps the settings body in a scaffold whose back arrow calls onBack; the body receives the
 * repository, the view model and its collected state, and redraws whenever the state flow emits.
 */
package fi.welvolio.hideit.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import fi.welvolio.hideit.shared.storage.PasswordRepository
import unnamed.ScreenLambda

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    passwordRepository: PasswordRepository,
    onBack: () -> Unit,
) {
    // collectAsState turns the view model's state flow into Compose state, so each new
    // SettingsUiState recomposes the body.
    val uiState = viewModel.uiState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        ScreenLambda(passwordRepository, viewModel, uiState, 1)(padding, currentComposer, 0)
    }
}
