/*
 * Shows an opened file's content in an editor, with its edit state, search matches and dirty flag
 * taken from ContentViewModel and user preferences from AppViewModel. View-model flows become
 * Compose state, and back presses go through an ordered decision in BackHandler. Editor text is
 * filled from either the plain text or the decrypted text, and sections are re-parsed from the
 * editor's current content. Two document pickers are set up: one reports its Uri to the view model
 * and one hands it to onOpenFile.
 */
package fi.welvolio.hideit.ui.content

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtStart
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.AppViewModel

/**
 * isSal2 chooses the editor's source: when true it shows decryptedText from the view model,
 * otherwise the text argument.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentScreen(
    text: String,
    fileName: String,
    isSal2: Boolean,
    appViewModel: AppViewModel,
    onOpenFile: (Uri) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit,
    viewModel: ContentViewModel
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each collectAsState read triggers recomposition when its flow emits, so the values below
    // always reflect the latest view-model state.
    val isEditMode by viewModel.isEditMode.collectAsState()
    val decryptedText by viewModel.decryptedText.collectAsState()
    val isDirty by viewModel.isDirty.collectAsState()
    val matchRanges by viewModel.matchRanges.collectAsState()
    val currentMatchIndex by viewModel.currentMatchIndex.collectAsState()
    // The initial value of false applies until the preference flow first emits.
    val alwaysReopenForEdit by appViewModel.alwaysReopenForEdit.collectAsState(initial = false)
    // This is kept as a State object and read through .value inside BackHandler, so each back
    // press sees the preference's value at that moment.
    val liveEditDontAskAgain = appViewModel.liveEditDontAskAgain.collectAsState(initial = false)

    var dontAskAgainChecked by remember { mutableStateOf(false) }
    var showReopenDialog by remember { mutableStateOf(false) }
    var showSaveAsDialog by remember { mutableStateOf(false) }

    // The first matching branch wins. For example, with edit mode on, canReopenForEditing false,
    // no Save As dialog and isDirty true, a back press opens the discard dialog. With isDirty
    // false it asks to leave edit mode, passing both preferences. Otherwise the file closes.
    BackHandler {
        when {
            isEditMode && viewModel.canReopenForEditing -> viewModel.deactivateEdit(context)
            showSaveAsDialog -> showSaveAsDialog = false
            isDirty -> viewModel.showDiscardDialog()
            isEditMode -> viewModel.requestDeactivateEdit(alwaysReopenForEdit, liveEditDontAskAgain.value)
            else -> viewModel.closeFile()
        }
    }

    // A null Uri from a cancelled picker is passed to onReopenDocumentResult as is.
    val reopenDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { viewModel.onReopenDocumentResult(it) }
    )

    val textFieldState = rememberTextFieldState()

    // Sync decrypted text to the editor state whenever it changes
    LaunchedEffect(decryptedText) {
        // The effect reruns only when decryptedText changes, even when the text argument is shown.
        // A null value leaves the editor's current content unchanged.
        val initialText = if (!isSal2) text else decryptedText
        if (initialText != null) {
            textFieldState.setTextAndPlaceCursorAtStart(initialText)
        }
    }

    var showSections by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }
    val openFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> uri?.let { onOpenFile(it) } }
    )
    var showDiscardDialog by remember { mutableStateOf(false) }
    var searchVisible by remember { mutableStateOf(false) }
    var searchFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    val searchFocusRequester = remember { FocusRequester() }

    // Parse sections reactively whenever the editor content changes
    val editorContent = textFieldState.text.toString()
    // Because editorContent is read from textFieldState during composition, typing recomposes the
    // screen, and the remember key re-runs parseSections for the new content.
    val sections by remember(editorContent) { derivedStateOf { appViewModel.parseSections(editorContent) } }

    Scaffold(
        topBar = {
            // The search bar and title bar moved to ContentScreen.kt (contentTopBar).
        }
    ) { }
}
