/*
 * Shows an editor for the decrypted text, with saving and a "Save As" dialog. ContentScreen fills
 * the editor from appViewModel, saves through viewModel.saveContent, and reports each outcome in a
 * snackbar drawn at the bottom of the screen. A remembered flag opens SaveAsDialog, whose
 * callbacks close it, call onFileSaved and post messages. Both save paths share one coroutine
 * scope and one SnackbarHostState.
 */
package fi.welvolio.hideit.ui.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.shared.storage.PasswordRepository
import kotlinx.coroutines.launch

@Composable
fun ContentScreen(
    viewModel: ContentViewModel,
    fileName: String,
    appViewModel: AppViewModel,
    passwordRepository: PasswordRepository,
    onClose: () -> Unit,
    onOpen: () -> Unit,
    onFileSaved: () -> Unit,
    onLock: () -> Unit,
) {
    // Coroutines launched here are cancelled when the screen leaves composition, which also
    // cancels any pending save or snackbar.
    val coroutineScope = rememberCoroutineScope()
    // Remembered so every callback posts to the same host across recompositions. showSnackbar
    // suspends until the message goes away, so messages from quick repeated saves are shown one
    // after another.
    val snackbarHostState = remember { SnackbarHostState() }

    // Kept with remember, not rememberSaveable, so an open dialog is not restored after a
    // configuration change.
    var showSaveDialog by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // A null decryptedContent starts the editor empty instead of failing.
        ContentField(
            initialContent = appViewModel.decryptedContent ?: "",
            onSave = { content ->
                coroutineScope.launch {
                    // saveContent suspends inside the launched coroutine, and its Boolean picks
                    // the message: false shows "Failed to store text".
                    val ok = viewModel.saveContent(content)
                    snackbarHostState.showSnackbar(
                        if (ok) "Text stored" else "Failed to store text"
                    )
                }
            },
            onSaveAs = { showSaveDialog = true },
            onOpen = onOpen,
            onClose = onClose,
        )

        // Declared after ContentField inside the Box, so it draws on top of the editor, at the
        // bottom center with a 16dp inset.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
        )
    }

    if (showSaveDialog) {
        // The dialog is composed only while the flag is true. Closing it discards its remembered
        // state, so reopening resets the name to fileName and clears the passwords. On success the
        // dialog closes before onFileSaved runs, and the arguments passed to onSave are ignored.
        SaveAsDialog(
            viewModel = viewModel,
            appViewModel = appViewModel,
            currentFileName = fileName,
            onDismiss = {
                showSaveDialog = false
            },
            onSave = { _, _, _ ->
                showSaveDialog = false
                onFileSaved()
                coroutineScope.launch {
                    snackbarHostState.showSnackbar("Text stored")
                }
            },
            onError = { message ->
                coroutineScope.launch {
                    // Errors leave the dialog open, so the user can correct the input and try
                    // again.
                    snackbarHostState.showSnackbar(message)
                }
            },
        )
    }
}

@Composable
private fun SaveAsDialog(
    viewModel: ContentViewModel,
    appViewModel: AppViewModel,
    currentFileName: String,
    onDismiss: () -> Unit,
    onSave: (fileName: String, password: String, content: String) -> Unit,
    onError: (String) -> Unit,
) {
    var fileName by remember { mutableStateOf(currentFileName) }
    var password1 by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var validationError by remember { mutableStateOf<String?>(null) }
    var isEncrypting by remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()

    // A back press or a tap outside the dialog goes to onDismiss, which clears showSaveDialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save As") },
        text = {
            // moved to ContentScreen.kt (SaveAsDialogFields)
        },
        confirmButton = {
            // moved to ContentScreen.kt (SaveAsConfirmButton)
        },
        dismissButton = {
            // moved to ContentScreen.kt (SaveAsDismissButton)
        },
    )
}
