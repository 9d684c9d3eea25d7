/*
 * Renders a document's text in a scrolling, selectable view with its search matches highlighted,
 * and hosts the dialogs and system document pickers around it. Document state arrives from
 * ContentState through Coroutines.collectState, while local remembered flags decide which dialog
 * is on screen. Pickers report back through activity-result launchers, which then call the
 * onAction callbacks. The current match drives scrolling through the captured TextLayoutResult, so
 * the text must be laid out once before a match can be scrolled to. SaveAsDialog collects a name
 * and two matching passwords before the create-document picker starts, and filterMatches turns
 * wildcard queries into a case-insensitive regex for the quick-jump sheet.
 */
package unnamed

import fi.welvolio.hideit.shared.storage.PasswordRepository
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.launch

/**
 * The main screen of the application that displays document content.
 * It shows the text of the opened file with its search matches highlighted.
 *
 * @param state The current state of the document and its display properties.
 * @param fileName The name of the current file.
 * @param viewModel The ViewModel instance for event handling.
 * @param actions The action handler of the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentScreen(
    state: ContentState,
    fileName: String,
    viewModel: ContentViewModel,
    actions: PasswordRepository,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
) {
    val entries by Coroutines.collectState(state.entries)
    val contentUri by Coroutines.collectState(state.contentUri)
    val query by Coroutines.collectState(state.query)
    val matches by Coroutines.collectState(state.matches)
    val currentMatch by Coroutines.collectState(state.currentMatch)
    val fontName by Coroutines.collectState(state.fontName)
    val fontSize by Coroutines.collectState(state.fontSize)
    val text by Coroutines.collectState(state.text)
    val isEditing by Coroutines.collectState(state.isEditing)
    val isModified by Coroutines.collectState(state.isModified)
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The check ignores case, so "Notes.SAL2" counts as well as "notes.sal2".
    val isSal2File = fileName.endsWith(".sal2", ignoreCase = true)
    val isSaving by Coroutines.collectState(state.isSaving)

    var showAppMenu by remember { mutableStateOf(false) }
    // These flags use remember rather than rememberSaveable, so an activity recreation closes any
    // open dialog or search bar and resets its inputs.
    val showSearch = remember { mutableStateOf(false) }
    var searchQuery = remember { mutableStateOf(TextFieldValue("")) }
    val showQuickJumpSheet = remember { mutableStateOf(false) }
    val showUnsavedDialog = remember { mutableStateOf(false) }
    var showSaveAsDialog = remember { mutableStateOf(false) }
    val showOpenDialog = remember { mutableStateOf(false) }
    val appendMode = remember { mutableStateOf(false) }
    val showLoadDialog = remember { mutableStateOf(false) }
    // A non-null value is what shows the password prompt further down; setting it back to null
    // closes that prompt.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val passwordInput = remember { mutableStateOf("") }
    // Holds the name and password chosen in SaveAsDialog from the moment the create-document
    // picker is launched until that picker returns.
    val pendingSave = remember { mutableStateOf<Pair<String, String>?>(null) }

    val scrollState = rememberScrollState()
    // Stays null until the Text below reports its first layout; until then the scroll effect
    // returns without scrolling.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val textFieldFocusRequester = remember { FocusRequester() }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Only "serif" and "sans" are recognised; any other name, including an empty one, falls back
    // to Monospace.
    val fontFamily = when (fontName) {
        "serif" -> FontFamily.Serif
        "sans" -> FontFamily.SansSerif
        else -> FontFamily.Monospace
    }
    val textLength = text.length

    // Prepare the annotated string for the main text view
    val annotatedText = remember(text, matches, currentMatch) {
        // Rebuilt only when text, matches or currentMatch change. The current match is drawn white
        // on orange and every other match black on amber.
        buildAnnotatedString {
            append(text)
            matches.forEachIndexed { index, range ->
                val isCurrent = index == currentMatch
                val backgroundColor = if (isCurrent) Color(0xFFFF8F00) else Color(0xFFFFE082)
                val textColor = if (isCurrent) Color.White else Color.Black
                // Match ranges are inclusive, while addStyle takes an exclusive end. For example,
                // a match 4..7 styles characters 4 through 7 with end 8.
                addStyle(SpanStyle(color = textColor, background = backgroundColor), range.first, range.last + 1)
            }
        }
    }

    // Picks another document and asks for its password
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result.data?.data?.let { uri ->
            passwordInput.value = ""
            // The password is cleared before the uri is set, so the prompt that opens for this
            // document never shows text typed for an earlier one. A cancelled picker returns no
            // data, and then nothing changes.
            pendingUri.value = uri
        }
    }

    val loadLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.data?.data != null) {
            // Fires only when the picker returned a uri; the uri itself is not passed to the
            // callback.
            onAction3()
        }
    }

    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        // Cleared before the uri is checked, so a cancelled picker drops the held name and
        // password too.
        pendingSave.value = null
        if (uri != null) {
            onAction4()
        }
    }

    // Scrolls the text to the current match upon loading or match change.
    LaunchedEffect(currentMatch, matches) {
        // getOrNull covers an index outside the list, such as -1 or an index left over after the
        // matches shrank; in that case no scroll happens.
        val range = matches.getOrNull(currentMatch) ?: return@LaunchedEffect
        val layout = textLayoutResult.value ?: return@LaunchedEffect
        // The layout can still belong to earlier text while the matches already refer to new text,
        // so the offset is clamped. For example, a match at 120 in a 100-character layout becomes
        // 100.
        val offset = range.first.coerceAtMost(layout.layoutInput.text.length)
        // The line's top in pixels equals a scroll position because the Text is the whole content
        // of the scrolled container; toInt drops the fraction.
        scrollState.animateScrollTo(layout.getLineTop(layout.getLineForOffset(offset)).toInt())
    }

    // Focuses on the search field when the search bar becomes visible.
    LaunchedEffect(showSearch.value) {
        if (showSearch.value) {
            // Seeds the field from the collected query with the caret at its end, so for "abc" the
            // cursor sits at 3 and typing continues the query.
            searchQuery.value = TextFieldValue(query, TextRange(query.length))
            textFieldFocusRequester.requestFocus()
        }
    }

    // The Scaffold's padding is applied before fillMaxSize and verticalScroll, so the scrolled
    // area sits inside the bars.
    Scaffold(
        topBar = {
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        },
    ) { paddingValues ->
        // Main content area with the document text
        SelectionContainer(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScroll(scrollState)
        ) {
            // onTextLayout keeps the latest layout so the scroll effect can turn a character
            // offset into a line position.
            Text(
                text = annotatedText,
                fontFamily = fontFamily,
                onTextLayout = { textLayoutResult.value = it },
            )
        }
    }

    if (showUnsavedDialog.value) {
        // Confirming clears this flag and sets the Save As flag in the same click, so one dialog
        // replaces the other.
        AlertDialog(
            onDismissRequest = { showUnsavedDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showUnsavedDialog.value = false
                    showSaveAsDialog.value = true
                }) {
                }
            },
            dismissButton = {
                TextButton(onClick = { showUnsavedDialog.value = false }) {
                }
            },
            title = { },
            text = { },
        )
    }

    if (showOpenDialog.value) {
        // The dialog closes itself before the picker starts. The checkbox only flips appendMode.
        AlertDialog(
            onDismissRequest = { showOpenDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showOpenDialog.value = false
                    launchOpenDocument(openLauncher, viewModel)
                }) {
                }
            },
            dismissButton = {
                TextButton(onClick = { showOpenDialog.value = false }) {
                }
            },
            title = { },
            text = {
                Checkbox(checked = appendMode.value, onCheckedChange = { appendMode.value = it })
            },
        )
    }

    // Password prompt for a picked document
    if (pendingUri.value != null) {
        // Confirming clears pendingUri, which closes the prompt, and then calls onAction3.
        // Dismissing clears it without calling anything.
        AlertDialog(
            onDismissRequest = { pendingUri.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingUri.value = null
                    onAction3()
                }) {
                }
            },
            title = { },
            text = {
                OutlinedTextField(
                    value = passwordInput.value,
                    onValueChange = { passwordInput.value = it },
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
        )
    }

    if (showLoadDialog.value) {
        // Works like the open dialog, but the picker's result goes to loadLauncher instead of the
        // password prompt.
        AlertDialog(
            onDismissRequest = { showLoadDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showLoadDialog.value = false
                    launchLoadDocument(loadLauncher, viewModel)
                }) {
                }
            },
            dismissButton = {
                TextButton(onClick = { showLoadDialog.value = false }) {
                }
            },
            title = { },
            text = { },
        )
    }

    // "Save As" dialog
    if (showSaveAsDialog.value) {
        // showSaveAsDialog is not cleared in onSave, so the dialog stays up while the picker runs.
        // The third argument from the dialog is ignored, and the typed name is offered to the
        // picker as its suggested title.
        SaveAsDialog(
            state = state,
            viewModel = viewModel,
            fileName = fileName,
            onDismiss = { showSaveAsDialog.value = false },
            onSave = { name, password, _ ->
                pendingSave.value = name to password
                saveLauncher.launch(
                    Intent("android.intent.action.CREATE_DOCUMENT")
                        .addCategory("android.intent.category.OPENABLE")
                        .setType("application/octet-stream")
                        .putExtra("android.intent.extra.TITLE", name)
                )
            },
            onMessage = { message ->
                coroutineScope.launch { snackbarHostState.showSnackbar(message) }
            },
        )
    }

    // Modal Bottom Sheet for Quick Navigation
    if (showQuickJumpSheet.value) {
        // Remembered inside the if block, so the query is dropped when the sheet closes and starts
        // empty the next time it opens.
        val sheetQuery = remember { mutableStateOf("") }
        // Recomputed only when the sheet query or the collected entries change.
        val filteredEntries = remember(sheetQuery.value, entries) {
            entries.filter { entry -> filterMatches(entry.name, sheetQuery.value) }
        }
        ModalBottomSheet(
            onDismissRequest = { showQuickJumpSheet.value = false },
            sheetState = sheetState
        ) {
        }
    }
}

/**
 * Opens the system document picker, starting in the view model's initial folder if it has one.
 */
fun launchOpenDocument(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, viewModel: ContentViewModel) {
    // The OPENABLE category limits the picker to documents that can be opened as streams, and the
    // MIME type filters what is listed. The initial-location extra is added only when the view
    // model supplies a uri.
    val intent = Intent("android.intent.action.OPEN_DOCUMENT")
    intent.addCategory("android.intent.category.OPENABLE")
    intent.setType("application/octet-stream")
    val initialUri = viewModel.initialUri
    if (initialUri != null) {
        intent.putExtra("android.provider.extra.INITIAL_URI", initialUri)
    }
    launcher.launch(intent)
}

/**
 * Opens the system document picker for loading, starting in the view model's initial folder if it has one.
 */
fun launchLoadDocument(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, viewModel: ContentViewModel) {
    // Builds the same intent as launchOpenDocument; only the launcher differs, and that decides
    // which result callback runs.
    val intent = Intent("android.intent.action.OPEN_DOCUMENT")
    intent.addCategory("android.intent.category.OPENABLE")
    intent.setType("application/octet-stream")
    val initialUri = viewModel.initialUri
    if (initialUri != null) {
        intent.putExtra("android.provider.extra.INITIAL_URI", initialUri)
    }
    launcher.launch(intent)
}

/**
 * A dialog for saving the document under a new name.
 */
@Composable
fun SaveAsDialog(
    state: ContentState,
    viewModel: ContentViewModel,
    fileName: String,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
    onMessage: (String) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()

    // Extract the base name from the current file name for the initial text field value.
    val nameWithoutExtension = remember(fileName) {
        // The extension test ignores case. For example, "Notes.SAL2" loses five characters and
        // becomes "Notes", "x.sal" becomes "x", and "x.txt" is kept whole.
        when {
            fileName.endsWith(".sal2", ignoreCase = true) -> fileName.dropLast(5)
            fileName.endsWith(".sal", ignoreCase = true) -> fileName.dropLast(4)
            else -> fileName
        }
    }
    // rememberSaveable has no key here, so the field keeps its edited text across recreation, and
    // a later change of fileName does not reset it.
    var newFileName by rememberSaveable { mutableStateOf(nameWithoutExtension) }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var showMismatch by rememberSaveable { mutableStateOf(false) }
    var showPassword by rememberSaveable { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (password != confirmPassword) {
                    // On a mismatch onSave is not called, so the save picker does not start.
                    showMismatch = true
                } else {
                    onSave(newFileName, password, confirmPassword)
                }
            }) {
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
            }
        },
        title = { },
        text = {
            val transformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
            Column {
                OutlinedTextField(value = newFileName, onValueChange = { newFileName = it })
                // Both password fields share one transformation, so showPassword reveals or hides
                // them together.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    visualTransformation = transformation,
                )
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    visualTransformation = transformation,
                )
            }
        },
    )
}

/**
 * Checks if a section name matches a query, supporting simple wildcards.
 * @param name The name of the section.
 * @param query The search query.
 * @return `true` if the name matches the query, `false` otherwise.
 */
private fun filterMatches(name: String, query: String): Boolean {
    // An empty query matches every entry, so the sheet lists everything until the user types.
    if (query.isEmpty()) return true
    // '*' becomes any run of characters and '%' exactly one character. Regex metacharacters are
    // escaped so they match themselves. For example, "a*b%" becomes "a.*b." and matches "alphabet"
    // through "alphabe".
    if (query.contains('*') || query.contains('%')) {
        val regex = buildString {
            for (char in query) {
                when (char) {
                    '*' -> append(".*")
                    '%' -> append(".")
                    '.', '$', '{', '}', '(', ')', '[', ']', '|', '+', '?', '\\', '^' -> append("\\$char")
                    else -> append(char)
                }
            }
        }.toRegex(RegexOption.IGNORE_CASE)
        // containsMatchIn is unanchored, so the pattern may match anywhere in the name. For
        // example, "b%" matches "abc".
        return regex.containsMatchIn(name)
    }
    // Simple case-insensitive contains for non-wildcard queries
    return name.contains(query, ignoreCase = true)
}
