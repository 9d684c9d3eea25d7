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
 * Opt-in is needed because TopAppBar is an experimental Material 3 API.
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
    val isEditMode by viewModel.isEditMode.collectAsState()
    val decryptedText by viewModel.decryptedText.collectAsState()
    val isDirty by viewModel.isDirty.collectAsState()
    val matchRanges by viewModel.matchRanges.collectAsState()
    val currentMatchIndex by viewModel.currentMatchIndex.collectAsState()
    val alwaysReopenForEdit by appViewModel.alwaysReopenForEdit.collectAsState(initial = false)
    val liveEditDontAskAgain = appViewModel.liveEditDontAskAgain.collectAsState(initial = false)

    var dontAskAgainChecked by remember { mutableStateOf(false) }
    var showReopenDialog by remember { mutableStateOf(false) }
    var showSaveAsDialog by remember { mutableStateOf(false) }

    // The first matching branch wins, so the order sets priority. Leaving reopenable edit mode
    // comes before the save-as dialog and the discard prompt. The file closes only when nothing
    // else applies.
    BackHandler {
        when {
            isEditMode && viewModel.canReopenForEditing -> viewModel.deactivateEdit(context)
            showSaveAsDialog -> showSaveAsDialog = false
            isDirty -> viewModel.showDiscardDialog()
            // Read through .value so the preference in effect when back is pressed is used. Both
            // stored preferences go to the view model, which decides whether to ask.
            isEditMode -> viewModel.requestDeactivateEdit(alwaysReopenForEdit, liveEditDontAskAgain.value)
            else -> viewModel.closeFile()
        }
    }

    // A cancelled picker passes a null Uri, which is forwarded unchanged to the view model.
    val reopenDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { viewModel.onReopenDocumentResult(it) }
    )

    val textFieldState = rememberTextFieldState()

    // Sync decrypted text to the editor state whenever it changes
    LaunchedEffect(decryptedText) {
        // Non-SAL2 files show the plain text passed in. SAL2 files wait for decrypted text.
        val initialText = if (!isSal2) text else decryptedText
        // A null result means nothing is available yet, so the editor keeps its current content.
        if (initialText != null) {
            textFieldState.setTextAndPlaceCursorAtStart(initialText)
        }
    }

    var showSections by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Unlike the reopen launcher, a cancelled pick returns null here and is dropped.
    val openFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> uri?.let { onOpenFile(it) } }
    )
    var showDiscardDialog by remember { mutableStateOf(false) }
    var searchVisible by remember { mutableStateOf(false) }
    // Holds the full field value so the cursor and selection survive recomposition. Only the text
    // goes to the view model.
    var searchFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    val searchFocusRequester = remember { FocusRequester() }

    // Parse sections reactively whenever the editor content changes
    val editorContent = textFieldState.text.toString()
    // Keyed on editorContent, so sections are parsed again whenever the editor text differs from
    // the last composition.
    val sections by remember(editorContent) { derivedStateOf { appViewModel.parseSections(editorContent) } }

    Scaffold(
        topBar = {
            if (searchVisible) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    TopAppBar(
                        title = {
                            TextField(
                                value = searchFieldValue,
                                onValueChange = { tfv ->
                                    searchFieldValue = tfv
                                    viewModel.onSearchQueryChanged(tfv.text)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(searchFocusRequester),
                                placeholder = { Text("Search") },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                )
                            )
                        },
                        actions = {
                            if (matchRanges.isNotEmpty()) {
                                // currentMatchIndex is zero-based and is shown one-based. For
                                // example, index 0 of 3 matches reads "1/3". Nothing is shown with
                                // no matches.
                                Text(
                                    "${currentMatchIndex + 1}/${matchRanges.size}",
                                    modifier = Modifier.padding(end = 4.dp),
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                            IconButton(
                                onClick = { viewModel.onPreviousMatch() },
                                enabled = matchRanges.size > 1
                            ) {
                                Icon(Icons.Default.KeyboardArrowUp, "Previous match")
                            }
                            IconButton(
                                onClick = { viewModel.onNextMatch() },
                                enabled = matchRanges.size > 1
                            ) {
                                Icon(Icons.Default.KeyboardArrowDown, "Next match")
                            }
                            IconButton(onClick = { closeSearch(viewModel) { searchVisible = it } }) {
                                Icon(Icons.Default.Close, "Close search")
                            }
                        }
                    )
                    HorizontalDivider()
                }
            } else {
                // Both bars use the same column layout with a divider, so switching between search
                // and title keeps the header shape.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    TopAppBar(
                        title = { FileTitle(fileName) },
                        actions = {
                            navigationActions(
                                isSal2 = isSal2,
                                appViewModel = appViewModel,
                                coroutineScope = coroutineScope,
                                viewModel = viewModel,
                                context = context,
                                isEditMode = isEditMode,
                                alwaysReopenForEdit = alwaysReopenForEdit,
                                reopenDocumentLauncher = reopenDocumentLauncher,
                                isDirty = isDirty,
                                snackbarHostState = snackbarHostState,
                                dontAskAgainChecked = dontAskAgainChecked,
                                showReopenDialog = showReopenDialog,
                                searchVisible = searchVisible,
                                menuExpanded = menuExpanded,
                                openFileLauncher = openFileLauncher,
                                onNavigateToSettings = onNavigateToSettings,
                                onNavigateToAbout = onNavigateToAbout,
                                showDiscardDialog = showDiscardDialog,
                                showSaveAsDialog = showSaveAsDialog,
                                sections = sections,
                                showSections = showSections
                            )
                        }
                    )
                    HorizontalDivider()
                }
            }
        }
    ) { }
}
