/*
 * Shows one document's text in a Compose screen that switches between a read-only, searchable view
 * and a text editor, and connects its top bar, dialogs and document pickers to ContentViewModel
 * and AppViewModel. ContentScreen collects the view model flows and keeps the local dialog and
 * menu flags as remembered state. It hands those holders down to the top bar, the content area and
 * the dialogs, which set them to show or hide one another. Files arrive through three Storage
 * Access Framework launchers, whose results go to onReopenResult, onOpenFileResult and
 * onSaveAsResult. Saving encrypts the edited text through the view model and writes the bytes with
 * trySave. The target is either the source URI in place or, after Save As, a newly created
 * document that then becomes the current file.
 */
package fi.welvolio.hideit.ui.content

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.R
import fi.welvolio.hideit.shared.model.SalFile
import fi.welvolio.hideit.shared.storage.PasswordRepository
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Converts a search pattern into a case-insensitive Regex, where '%' stands for exactly one
 * character and '*' for any run of characters, including none. Every other regex metacharacter in
 * the list is escaped so that it matches literally. For example, "v1.*" becomes "v1\..*", which
 * matches "V1.2 notes" but not "v12".
 */
private fun globToRegex(pattern: String): Regex {
    val sb = StringBuilder()
    for (ch in pattern) {
        when (ch) {
            '%' -> sb.append(".")
            '*' -> sb.append(".*")
            '\\' -> sb.append("\\\\")
            '[' -> sb.append("\\[")
            ']' -> sb.append("\\]")
            '{' -> sb.append("\\{")
            '}' -> sb.append("\\}")
            '(' -> sb.append("\\(")
            ')' -> sb.append("\\)")
            '.' -> sb.append("\\.")
            '+' -> sb.append("\\+")
            '?' -> sb.append("\\?")
            '^' -> sb.append("\\^")
            '$' -> sb.append("\\$")
            '|' -> sb.append("\\|")
            else -> sb.append(ch)
        }
    }
    // IGNORE_CASE keeps wildcard queries consistent with the plain substring branch of
    // sectionMatches, which also ignores case.
    return Regex(sb.toString(), RegexOption.IGNORE_CASE)
}

/**
 * Decides whether a section title passes the filter in the sections sheet. An empty query keeps
 * every section. A query without '*' or '%' is a plain case-insensitive substring test, so "ch 2"
 * matches "Ch 2: Travel". Only queries that hold a wildcard go through globToRegex. Because
 * containsMatchIn is used, a pattern need not cover the whole title: "a%c" finds "ABC" inside
 * "xABCx".
 */
internal fun sectionMatches(title: String, query: String): Boolean {
    if (query.isEmpty()) return true
    if (!query.contains('*') && !query.contains('%')) {
        return title.contains(query, ignoreCase = true)
    }
    return globToRegex(query).containsMatchIn(title)
}

/**
 * Overwrites the document at uri with bytes, using mode "wt" so the old content is truncated
 * before writing. use closes the stream. Its Unit result is non-null only when the resolver
 * returned a stream, so a null stream yields false. Any exception while opening or writing is also
 * turned into false, which the callers report in a snackbar.
 */
private fun trySave(contentResolver: ContentResolver, uri: Uri, bytes: ByteArray): Boolean {
    return try {
        contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } != null
    } catch (_: Exception) {
        false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentScreen(
    viewModel: ContentViewModel,
    fileName: String,
    appViewModel: AppViewModel,
    passwordRepository: PasswordRepository,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit,
    onOpenNewFile: () -> Unit,
    onSaveAsComplete: () -> Unit,
) {
    // collectAsStateWithLifecycle keeps each flow collected only while the lifecycle is at least
    // started. Reading .value of these State holders is what makes the composables below recompose
    // on change.
    val sections = viewModel.sections.collectAsStateWithLifecycle()
    viewModel.searchQuery.collectAsStateWithLifecycle()
    val lastSearchQuery by viewModel.lastSearchQuery.collectAsStateWithLifecycle()
    val matchRanges = viewModel.matchRanges.collectAsStateWithLifecycle()
    val currentMatchIndex = viewModel.currentMatchIndex.collectAsStateWithLifecycle()
    val fontFamilyName by viewModel.fontFamily.collectAsStateWithLifecycle()
    val fontSize = viewModel.fontSize.collectAsStateWithLifecycle()
    val editedContent = viewModel.editedContent.collectAsStateWithLifecycle()
    val isEditMode = viewModel.isEditMode.collectAsStateWithLifecycle()
    val isDirty = viewModel.isDirty.collectAsStateWithLifecycle()

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Whether editing and in-place saving are offered depends only on the file name passed in:
    // "notes.SAL2" counts as .sal2, "notes.sal" does not.
    val isSal2 = fileName.endsWith(".sal2", ignoreCase = true)
    val alwaysReopenForEdit = viewModel.alwaysReopenForEdit.collectAsStateWithLifecycle()

    // These use plain remember, not rememberSaveable, so the dialog flags, the search field and
    // the pending Save As data are lost when the activity is recreated. Each dialog or sheet below
    // is shown exactly while its flag is true; the mismatch dialog is shown while mismatchUri is
    // non-null.
    val menuExpanded = remember { mutableStateOf(false) }
    val searchVisible = remember { mutableStateOf(false) }
    val searchFieldValue = remember { mutableStateOf(TextFieldValue()) }
    val showSections = remember { mutableStateOf(false) }
    val showSalWarningDialog = remember { mutableStateOf(false) }
    val showSaveAsDialog = remember { mutableStateOf(false) }
    val showReopenDialog = remember { mutableStateOf(false) }
    val dontAskAgainChecked = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val mismatchUri = remember { mutableStateOf<Uri?>(null) }
    val mismatchName = remember { mutableStateOf("") }
    // Holds the encrypted bytes, password and file name between the Save As dialog and the
    // create-document result. onSaveAsResult takes this value and clears it.
    val pendingSaveAs = remember { mutableStateOf<PendingSaveAs?>(null) }
    val verticalScrollState = rememberScrollState()
    // Written only by the read-only Text's onTextLayout. The match scroller,
    // contentScreenScrollToOffset and the section sheet use it to turn character offsets into
    // pixel positions, and they skip scrolling while it is null.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val focusRequester = remember { FocusRequester() }
    val sectionSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Any stored name other than "serif" or "sans" falls back to monospace.
    val fontFamily = when (fontFamilyName) {
        "serif" -> FontFamily.Serif
        "sans" -> FontFamily.SansSerif
        else -> FontFamily.Monospace
    }

    // Passed to the section sheet so that section offsets can be clamped to the text's length.
    val contentLength = editedContent.value.length

    // Highlight every search match, the current one in a stronger colour
    val annotatedContent = remember(editedContent.value, matchRanges.value, currentMatchIndex.value) {
        // Rebuilt only when the text, the match list or the current index changes. IntRange.last
        // is inclusive while addStyle's end is exclusive, hence last + 1. For example, a match at
        // 4..6 styles characters 4, 5 and 6 through addStyle with start 4 and end 7.
        buildAnnotatedString {
            append(editedContent.value)
            matchRanges.value.forEachIndexed { index, range ->
                val isCurrent = index == currentMatchIndex.value
                addStyle(
                    SpanStyle(
                        color = if (isCurrent) Color.White else Color.Black,
                        background = Color(if (isCurrent) 0xFFFF8F00 else 0xFFFFE082),
                    ),
                    range.first,
                    range.last + 1,
                )
            }
        }
    }

    // Handles the reopen picker's result. It either grants write access to the same file or raises
    // the mismatch dialog through mismatchUri and mismatchName.
    val reopenDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onReopenResult(context, appViewModel, viewModel, mismatchUri, mismatchName, result)
    }

    // Handles the "Open file…" picker's result, which replaces the current file and hands control
    // back through onOpenNewFile.
    val openFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onOpenFileResult(context, appViewModel, onOpenNewFile, result)
    }

    // Handles the create-document picker started from the Save As dialog. The bytes to write are
    // taken from pendingSaveAs, which is set just before the launch.
    val createDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onSaveAsResult(
            coroutineScope,
            pendingSaveAs,
            context,
            appViewModel,
            viewModel,
            onSaveAsComplete,
            snackbarHostState,
            result,
        )
    }

    // Navigate to current match when index changes
    LaunchedEffect(currentMatchIndex.value, matchRanges.value) {
        // With no matches there is nothing to scroll to. If the index falls outside matchRanges,
        // or the layout does not cover the offset, the thrown error is swallowed and the view
        // stays where it is. The target leaves 250 pixels above the match: a match whose box top
        // is at 1000 scrolls to 750, and one at 100 scrolls to 0.
        if (matchRanges.value.isNotEmpty()) {
            // The effect is keyed only on the index and the matches, so a layout that arrives
            // later does not trigger it again. Until the read-only text has been laid out, the
            // effect returns without scrolling.
            val layout = textLayoutResult.value ?: return@LaunchedEffect
            val range = matchRanges.value[currentMatchIndex.value]
            try {
                val bounds = layout.getBoundingBox(range.first)
                val targetY = (bounds.top - 250f).coerceAtLeast(0f).roundToInt()
                verticalScrollState.animateScrollTo(targetY)
            } catch (_: Throwable) {
            }
        }
    }

    // Auto-focus search field when it becomes visible and restore last query
    LaunchedEffect(searchVisible.value) {
        // When search opens, the last query is put back fully selected, so typing replaces it at
        // once, and it is sent to the view model again so its matches return. Focus is requested
        // afterwards, once the search TextField that carries focusRequester is in the top bar.
        // When search closes, the field is emptied; closeSearch clears the query on the view model
        // side.
        if (searchVisible.value) {
            if (lastSearchQuery.isNotEmpty()) {
                searchFieldValue.value = TextFieldValue(lastSearchQuery, TextRange(0, lastSearchQuery.length))
                viewModel.onSearchQueryChanged(lastSearchQuery)
            }
            focusRequester.requestFocus()
        } else {
            searchFieldValue.value = TextFieldValue()
        }
    }

    Scaffold(
        topBar = {
            contentTopBar(
                searchVisible,
                focusRequester,
                viewModel,
                searchFieldValue,
                matchRanges,
                currentMatchIndex,
                fileName,
                isSal2,
                appViewModel,
                coroutineScope,
                context,
                isEditMode,
                alwaysReopenForEdit,
                reopenDocumentLauncher,
                isDirty,
                snackbarHostState,
                dontAskAgainChecked,
                showReopenDialog,
                menuExpanded,
                openFileLauncher,
                onNavigateToSettings,
                onNavigateToAbout,
                showDiscardDialog,
                // A file that is not .sal2 gets the SAL warning first, which goes on to Save As.
                if (isSal2) showSaveAsDialog else showSalWarningDialog,
                sections,
                showSections,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        ContentScreenContent(
            viewModel,
            fontFamily,
            verticalScrollState,
            isEditMode,
            editedContent,
            fontSize,
            annotatedContent,
            textLayoutResult,
            paddingValues,
        )
    }

    // Shown for files that are not .sal2 when "Save as…" is chosen. OK hands over to the Save As
    // dialog, and Cancel just closes it.
    if (showSalWarningDialog.value) {
        AlertDialog(
            onDismissRequest = { showSalWarningDialog.value = false },
            confirmButton = { SalWarningSaveAsButton(showSalWarningDialog, showSaveAsDialog) },
            dismissButton = { SalWarningDismissButton(showSalWarningDialog) },
            title = { salWarningTitle() },
            text = { salWarningText() },
        )
    }

    // The "Don't ask again" box reads and writes dontAskAgainChecked, which onPencilClicked resets
    // to false each time it raises this dialog.
    if (showReopenDialog.value) {
        AlertDialog(
            onDismissRequest = { showReopenDialog.value = false },
            confirmButton = {
                ReopenConfirmButton(viewModel, appViewModel, reopenDocumentLauncher, showReopenDialog, dontAskAgainChecked)
            },
            dismissButton = { ReopenDismissButton(showReopenDialog) },
            title = { reopenTitle() },
            text = { ReopenDialogBody(dontAskAgainChecked) },
        )
    }

    // No dismiss button is passed, because the three choices (open the selected file, use it for
    // the current one, cancel) are all stacked inside mismatchConfirmButton. Tapping outside
    // clears mismatchUri, which hides the dialog.
    mismatchUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { mismatchUri.value = null },
            confirmButton = {
                mismatchConfirmButton(uri, context, appViewModel, onOpenNewFile, viewModel, mismatchName, mismatchUri)
            },
            title = { mismatchTitle() },
            text = { MismatchMessage(appViewModel, mismatchName) },
        )
    }

    // Raised by onOpenFileClicked when there are unsaved edits. Discard goes straight to the
    // open-file picker without saving.
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            confirmButton = { discardConfirmButton(appViewModel, openFileLauncher, showDiscardDialog) },
            dismissButton = { discardDismissButton(showDiscardDialog) },
            title = { discardTitle() },
            text = { discardText() },
        )
    }

    // The callback stores the encrypted bytes before launching the picker, because the picker's
    // result arrives later in onSaveAsResult and carries only the target URI. The typed name with
    // ".sal2" added is both kept in PendingSaveAs and offered as the document's initial title, so
    // typing "diary" yields "diary.sal2".
    if (showSaveAsDialog.value) {
        SaveAsDialog(
            viewModel,
            appViewModel,
            fileName,
            { showSaveAsDialog.value = false },
            { bytes: ByteArray, password: String, saveFileName: String ->
                pendingSaveAs.value = PendingSaveAs(bytes, password, "$saveFileName.sal2")
                createDocumentLauncher.launch(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/octet-stream"
                        putExtra(Intent.EXTRA_TITLE, "$saveFileName.sal2")
                    }
                )
            },
            { message: String ->
                coroutineScope.launch { snackbarHostState.showSnackbar(message) }
            },
        )
    }

    // filterQuery is remembered inside this branch, so it is dropped when the sheet closes and
    // starts empty each time the sheet reopens. filteredSections is recomputed when the query or
    // the section list changes.
    if (showSections.value) {
        val filterQuery = remember { mutableStateOf("") }
        val filteredSections = remember(filterQuery.value, sections.value) {
            sections.value.filter { sectionMatches(it.title, filterQuery.value) }
        }
        ModalBottomSheet(
            onDismissRequest = { showSections.value = false },
            sheetState = sectionSheetState,
        ) {
            SectionNavigationSheet(
                filteredSections,
                coroutineScope,
                contentLength,
                verticalScrollState,
                filterQuery,
                showSections,
                textLayoutResult,
            )
        }
    }
}

/**
 * These readers and writers only get or set .value on the holder passed in. The event handlers
 * below use them instead of touching the State objects directly.
 */
private fun readSections(state: State<List<Section>>): List<Section> = state.value

private fun readSearchQuery(state: State<String>): String = state.value

private fun readLastSearchQuery(state: State<String>): String = state.value

private fun readMatchRanges(state: State<List<IntRange>>): List<IntRange> = state.value

private fun readCurrentMatchIndex(state: State<Int>): Int = state.value

private fun readFontFamilyName(state: State<String>): String = state.value

private fun readFontSize(state: State<Int>): Int = state.value

private fun readEditedContent(state: State<String>): String = state.value

private fun readIsEditMode(state: State<Boolean>): Boolean = state.value

private fun readIsDirty(state: State<Boolean>): Boolean = state.value

private fun readAlwaysReopenForEdit(state: State<Boolean>): Boolean = state.value

private fun readMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearchVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun writeSearchFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun readShowSections(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSections(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSalWarningDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSalWarningDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSaveAsDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSaveAsDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowReopenDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowReopenDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDontAskAgainChecked(state: MutableState<Boolean>): Boolean = state.value

private fun writeDontAskAgainChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowDiscardDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowDiscardDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMismatchUri(state: MutableState<Uri?>): Uri? = state.value

private fun writeMismatchUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun readMismatchName(state: MutableState<String>): String = state.value

private fun writeMismatchName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPendingSaveAs(state: MutableState<PendingSaveAs?>): PendingSaveAs? = state.value

private fun writePendingSaveAs(state: MutableState<PendingSaveAs?>, value: PendingSaveAs?) {
    state.value = value
}

private fun readTextLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

private fun writeTextLayoutResult(state: MutableState<TextLayoutResult?>, value: TextLayoutResult?) {
    state.value = value
}

/**
 * Makes the current file a writable one backed by uri. A persistable permission lets the grant
 * outlive this picker session. If the provider refuses it, the SecurityException is ignored and
 * the URI is still stored and marked writable. The function ends with toggleEditMode, as the
 * pencil button does for a file that is already writable.
 */
private fun applyReopenUri(
    context: Context,
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    uri: Uri
) {
    // Request persistable permission for write access
    try {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    } catch (_: SecurityException) { /* best effort */ }
    appViewModel.setSourceUri(uri)
    appViewModel.setWritable(true)
    viewModel.toggleEditMode()
}

private fun onReopenResult(
    context: Context,
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    mismatchUri: MutableState<Uri?>,
    mismatchName: MutableState<String>,
    result: ActivityResult
) {
    // A cancelled picker, or a result without a URI, changes nothing.
    if (result.resultCode != Activity.RESULT_OK) return
    val uri = result.data?.data ?: return

    val cursor = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null, null, null
    )
    // The name comes first from the provider's DISPLAY_NAME column, then from the URI's last path
    // segment, and finally an empty string. The cursor is closed by use.
    val selectedName = cursor?.use {
        if (it.moveToFirst()) {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0) it.getString(idx) else null
        } else null
    } ?: uri.lastPathSegment ?: ""

    // The comparison ignores case, so "Notes.SAL2" and "notes.sal2" count as the same file. When
    // there is no current file, equals(null) is false and the mismatch dialog opens.
    val currentName = appViewModel.currentFile?.displayName
    if (selectedName.equals(currentName, ignoreCase = true)) {
        applyReopenUri(context, appViewModel, viewModel, uri)
    } else {
        // Setting mismatchUri is what shows the mismatch dialog. The name is stored alongside it
        // for the dialog's message and buttons.
        writeMismatchUri(mismatchUri, uri)
        writeMismatchName(mismatchName, selectedName)
    }
}

/**
 * Asks the picker to start at the current source URI when one is known, so the user begins next to
 * the file already open.
 */
private fun launchReopenPicker(
    reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appViewModel: AppViewModel
) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/octet-stream"
        appViewModel.sourceUri?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
    }
    reopenDocumentLauncher.launch(intent)
}

/**
 * Decides what the pencil does while not editing. A writable file goes straight into edit mode.
 * With "always reopen" stored, the picker opens without asking. Otherwise the reopen dialog
 * appears with its checkbox cleared.
 */
private fun onPencilClicked(
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    alwaysReopenForEdit: State<Boolean>,
    reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    dontAskAgainChecked: MutableState<Boolean>,
    showReopenDialog: MutableState<Boolean>
) {
    when {
        appViewModel.isWritable -> viewModel.toggleEditMode()
        readAlwaysReopenForEdit(alwaysReopenForEdit) -> launchReopenPicker(reopenDocumentLauncher, appViewModel)
        else -> {
            writeDontAskAgainChecked(dontAskAgainChecked, false)
            writeShowReopenDialog(showReopenDialog, true)
        }
    }
}

private fun onOpenFileResult(
    context: Context,
    appViewModel: AppViewModel,
    onOpenNewFile: () -> Unit,
    result: ActivityResult
) {
    if (result.resultCode != Activity.RESULT_OK) return
    val uri = result.data?.data ?: return

    // Request persistable read/write permission for the opened document
    try {
        // The permission is taken before reading, so the grant is kept even if reading then fails.
        // A provider that refuses persistable grants is tolerated.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    } catch (_: SecurityException) { /* best effort */ }

    // The whole file is read into memory. If the stream is null or reading throws, the function
    // returns before touching AppViewModel, so the current file stays open.
    val bytes = try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (_: Exception) { null } ?: return

    val cursor = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null, null, null
    )
    // This is the same name lookup as in onReopenResult, but its last fallback is "unknown.sal2",
    // which makes such a file count as writable below.
    val displayName = cursor?.use {
        if (it.moveToFirst()) {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0) it.getString(idx) else null
        } else null
    } ?: uri.lastPathSegment ?: "unknown.sal2"

    // Clearing the decrypted content and the password means nothing from the previous file carries
    // over. Writability follows only the extension, so "notes.sal" opens read-only and
    // "notes.sal2" opens writable. onOpenNewFile is called last, after all state is in place.
    appViewModel.setCurrentFile(SalFile(bytes, displayName, uri.toString()))
    appViewModel.setSourceUri(uri)
    appViewModel.setDecryptedContent(null)
    appViewModel.setCurrentPassword(null)
    appViewModel.setWritable(displayName.endsWith(".sal2", ignoreCase = true))
    onOpenNewFile()
}

private fun launchOpenFilePicker(
    openFileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appViewModel: AppViewModel
) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/octet-stream"
        appViewModel.sourceUri?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
    }
    openFileLauncher.launch(intent)
}

private fun onOpenFileClicked(
    menuExpanded: MutableState<Boolean>,
    isDirty: State<Boolean>,
    showDiscardDialog: MutableState<Boolean>,
    openFileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appViewModel: AppViewModel
) {
    // The menu is closed first in both branches. Unsaved edits divert to the discard dialog, whose
    // Discard button launches the same picker.
    writeMenuExpanded(menuExpanded, false)
    if (readIsDirty(isDirty)) {
        writeShowDiscardDialog(showDiscardDialog, true)
    } else {
        launchOpenFilePicker(openFileLauncher, appViewModel)
    }
}

private fun onSaveAsResult(
    coroutineScope: CoroutineScope,
    pendingSaveAs: MutableState<PendingSaveAs?>,
    context: Context,
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    onSaveAsComplete: () -> Unit,
    snackbarHostState: SnackbarHostState,
    result: ActivityResult
) {
    // Only the presence of a returned URI is checked. pendingSaveAs is cleared before the write
    // starts, so a later result cannot write the same bytes again. With nothing pending, the
    // result is ignored.
    val targetUri = result.data?.data ?: return
    val save = readPendingSaveAs(pendingSaveAs) ?: return
    writePendingSaveAs(pendingSaveAs, null)
    coroutineScope.launch {
        performSaveAs(context, targetUri, save, appViewModel, viewModel, onSaveAsComplete, snackbarHostState)
    }
}

@Composable
private fun ContentScreenContent(
    viewModel: ContentViewModel,
    fontFamily: GenericFontFamily,
    verticalScrollState: ScrollState,
    isEditModeState: State<Boolean>,
    editedContentState: State<String>,
    fontSizeState: State<Int>,
    annotatedContent: AnnotatedString,
    textLayoutResultState: MutableState<TextLayoutResult?>,
    innerPadding: PaddingValues
) {
    // Both branches share verticalScrollState, so the vertical position carries over when
    // switching modes, while each branch remembers its own horizontal scroll state. In edit mode
    // every keystroke goes to viewModel.onContentChanged, and the field shows editedContent as it
    // comes back from the flow.
    if (isEditModeState.value) {
        // Edit mode: editable text field using the chosen font size and family.
        BasicTextField(
            value = editedContentState.value,
            onValueChange = viewModel::onContentChanged,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .verticalScroll(verticalScrollState)
                .horizontalScroll(rememberScrollState()),
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = fontSizeState.value.sp,
                fontFamily = fontFamily
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
        )
    } else {
        // Read-only mode: the text is shown inside a SelectionContainer so it can be selected.
        SelectionContainer {
            // Only this branch shows search highlights and reports its layout, so textLayoutResult
            // is refreshed only while not editing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .verticalScroll(verticalScrollState)
                    .horizontalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                // onTextLayout fires after each layout, keeping the stored result in step with the
                // text, font and width that scrolling needs.
                Text(
                    text = annotatedContent,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = fontSizeState.value.sp,
                        fontFamily = fontFamily
                    ),
                    onTextLayout = { textLayoutResultState.value = it }
                )
            }
        }
    }
}

@Composable
private fun SalWarningSaveAsButton(
    showSalWarningDialog: MutableState<Boolean>,
    showSaveAsDialog: MutableState<Boolean>
) {
    // Closing the warning and opening Save As in the same click lets the second dialog replace the
    // first.
    TextButton(onClick = {
        showSalWarningDialog.value = false
        showSaveAsDialog.value = true
    }) { Text("OK") }
}

@Composable
private fun SalWarningDismissButton(showSalWarningDialog: MutableState<Boolean>) {
    TextButton(onClick = { showSalWarningDialog.value = false }) { Text("Cancel") }
}

private fun onSalWarningDismiss(showSalWarningDialog: MutableState<Boolean>) {
    showSalWarningDialog.value = false
}

private fun onReopenDismiss(showReopenDialog: MutableState<Boolean>) {
    showReopenDialog.value = false
}

private fun contentScreenTrySaveInPlace(
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    viewModel: ContentViewModel,
    bytes: ByteArray
) {
    // Writes already encrypted bytes back to the file the screen was opened from. With no source
    // URI, the user is pointed to Save As. trySave runs inside the launched coroutine, and
    // onSavedSuccessfully is called only after it reports success.
    val existingUri = appViewModel.sourceUri
    if (existingUri == null) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("Cannot save — use Save As")
        }
        return
    }
    coroutineScope.launch {
        val success = trySave(context.contentResolver, existingUri, bytes)
        if (success) {
            viewModel.onSavedSuccessfully()
            snackbarHostState.showSnackbar("Saved")
        } else {
            snackbarHostState.showSnackbar("Save failed — use Save As")
        }
    }
}

/**
 * Save action for unsaved changes outside edit mode. It needs the password kept in AppViewModel,
 * which onOpenFileResult and the mismatch dialog clear when they open another file; without it,
 * only Save As can write. Encryption failures show the exception's message, while write failures
 * are reported by contentScreenTrySaveInPlace.
 */
internal fun contentScreenOnSaveClicked(
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    viewModel: ContentViewModel,
    context: Context
) {
    val password = appViewModel.currentPassword
    if (password == null) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("No password available — use Save As")
        }
        return
    }
    coroutineScope.launch {
        try {
            val fileBytes = viewModel.encryptContent(password)
            // contentScreenTrySaveInPlace launches a further coroutine for the write, so this one
            // ends right after handing the bytes over.
            contentScreenTrySaveInPlace(appViewModel, coroutineScope, snackbarHostState, context, viewModel, fileBytes)
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Encryption failed: ${e.message}")
        }
    }
}

internal fun contentScreenScrollToOffset(
    coroutineScope: CoroutineScope,
    textLayoutResult: MutableState<TextLayoutResult?>,
    contentLength: Int,
    verticalScrollState: ScrollState,
    charOffset: Int
) {
    // Scrolls so that the character at charOffset sits 120 pixels below the top of the viewport,
    // or scrolls to the very top when it is nearer than that. The offset is clamped to the last
    // character, so with 50 characters an offset of 80 becomes 49. With empty text, the upper
    // bound is raised to 0 so that coerceIn still gets a valid range. Nothing happens before the
    // text has been laid out, and runCatching drops any layout error.
    val layoutResult = textLayoutResult.value ?: return
    coroutineScope.launch {
        runCatching {
            val clampedOffset = charOffset.coerceIn(0, (contentLength - 1).coerceAtLeast(0))
            val boundingBox = layoutResult.getBoundingBox(clampedOffset)
            // Leave some room above the target line.
            verticalScrollState.animateScrollTo((boundingBox.top - 120f).coerceAtLeast(0f).roundToInt())
        }
    }
}

@Composable
private fun contentScreenSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

// Hides the search field and clears the current query.
private fun closeSearch(viewModel: ContentViewModel, searchVisible: MutableState<Boolean>) {
    searchVisible.value = false
    viewModel.onSearchQueryChanged("")
}

@Composable
private fun TopBarTitle(fileName: String) {
    Text(fileName)
}

@Composable
private fun TopBarActions(
    isSal2: Boolean,
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    viewModel: ContentViewModel,
    context: Context,
    isEditMode: State<Boolean>,
    alwaysReopenForEdit: State<Boolean>,
    reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isDirty: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    dontAskAgainChecked: MutableState<Boolean>,
    showReopenDialog: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    openFileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit,
    showDiscardDialog: MutableState<Boolean>,
    showSaveAsDialog: MutableState<Boolean>,
    sections: State<List<Section>>,
    showSections: MutableState<Boolean>
) {
    // Save and the pencil appear only for .sal2 files, while search, the overflow button and its
    // menu always appear. The onClick lambdas are wrapped in remember so the same instance is
    // reused across recompositions. They read their State holders at click time, so they see
    // current values without being recreated.
    if (isSal2) {
        // Unsaved changes outside edit mode get a save action
        if (isDirty.value && !isEditMode.value) {
            // The Save icon disappears while editing and shows again once edit mode is left with
            // unsaved changes.
            IconButton(
                onClick = remember(appViewModel, coroutineScope, viewModel, context) {
                    { contentScreenOnSaveClicked(appViewModel, coroutineScope, snackbarHostState, viewModel, context) }
                },
                content = { Icon(Icons.Default.Save, contentDescription = "Save") }
            )
        }
        // While editing, the button shows a check and leaves edit mode directly. Otherwise
        // onPencilClicked chooses between editing, the reopen picker and the reopen dialog.
        IconButton(
            onClick = remember(isEditMode, viewModel, appViewModel, alwaysReopenForEdit, reopenDocumentLauncher) {
                {
                    if (isEditMode.value) {
                        viewModel.toggleEditMode()
                    } else {
                        onPencilClicked(appViewModel, viewModel, alwaysReopenForEdit, reopenDocumentLauncher, dontAskAgainChecked, showReopenDialog)
                    }
                }
            },
            content = {
                Icon(
                    imageVector = if (isEditMode.value) Icons.Default.Check else Icons.Default.Edit,
                    contentDescription = if (isEditMode.value) "Done editing" else "Edit"
                )
            }
        )
    }
    IconButton(
        onClick = remember {
            { searchVisible.value = true }
        },
        content = { Icon(Icons.Default.Search, contentDescription = "Search") }
    )
    IconButton(
        onClick = remember {
            { menuExpanded.value = true }
        },
        content = { Icon(Icons.Default.MoreVert, contentDescription = "More") }
    )
    DropdownMenu(
        expanded = menuExpanded.value,
        onDismissRequest = remember {
            { menuExpanded.value = false }
        }
    ) {
        // Opening another file may discard edits, so onOpenFileClicked checks isDirty first.
        DropdownMenuItem(
            text = { Text("Open file…") },
            onClick = remember(isDirty, appViewModel, openFileLauncher) {
                { onOpenFileClicked(menuExpanded, isDirty, showDiscardDialog, openFileLauncher, appViewModel) }
            }
        )
        // This goes through the flag that ContentScreen passed in, so for files that are not .sal2
        // it opens the SAL warning instead of the Save As dialog.
        DropdownMenuItem(
            text = { Text("Save as…") },
            onClick = remember {
                {
                    menuExpanded.value = false
                    showSaveAsDialog.value = true
                }
            }
        )
        // The Sections entry appears only when the view model holds at least one section.
        if (sections.value.isNotEmpty()) {
            DropdownMenuItem(
                text = { Text("Sections") },
                onClick = remember {
                    {
                        menuExpanded.value = false
                        showSections.value = true
                    }
                }
            )
        }
        DropdownMenuItem(
            text = { Text("Settings") },
            onClick = remember(onNavigateToSettings) {
                {
                    menuExpanded.value = false
                    onNavigateToSettings()
                }
            }
        )
        DropdownMenuItem(
            text = { Text("About") },
            onClick = remember(onNavigateToAbout) {
                {
                    menuExpanded.value = false
                    onNavigateToAbout()
                }
            }
        )
    }
}

@Composable
private fun ReopenDialogBody(dontAskAgainChecked: MutableState<Boolean>) {
        // The checkbox only updates dontAskAgainChecked. The preference itself is stored by
        // ReopenConfirmButton, so cancelling the dialog leaves it unchanged.
        Column {
            Text("This file was opened in read-only mode. Re-open it for editing?")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = dontAskAgainChecked.value, onCheckedChange = { dontAskAgainChecked.value = it })
                Text("Don't ask again", style = MaterialTheme.typography.bodyMedium)
            }
        }
}

@Composable
private fun ReopenConfirmButton(viewModel: ContentViewModel, appViewModel: AppViewModel, reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, showReopenDialog: MutableState<Boolean>, dontAskAgainChecked: MutableState<Boolean>) {
        // Stores "always reopen" only when the box is ticked, then opens the picker. From then on,
        // onPencilClicked skips this dialog and goes straight to the picker.
        TextButton(onClick = {
            showReopenDialog.value = false
            if (dontAskAgainChecked.value) viewModel.setAlwaysReopenForEdit(true)
            launchReopenPicker(reopenDocumentLauncher, appViewModel)
        }) { Text(stringResource(R.string.content_reopen_button)) }
}

@Composable
private fun ReopenDismissButton(showReopenDialog: MutableState<Boolean>) {
        TextButton(onClick = { showReopenDialog.value = false }) { Text(stringResource(R.string.content_dismiss)) }
}

private fun clearMismatchUri(mismatchUri: MutableState<Uri?>) {
        mismatchUri.value = null
    }

@Composable
private fun MismatchMessage(appViewModel: AppViewModel, mismatchName: MutableState<String>) {
        val currentName = appViewModel.currentFile?.displayName ?: ""
        // Shows both names so the user can tell which file the picker returned and which one is
        // being edited.
        Text("You selected \"${mismatchName.value}\" but you are editing \"$currentName\". What would you like to do?")
}

// Bottom sheet content: a filter field above a list of the matching sections.
@Composable
fun ColumnScope.SectionNavigationSheet(
    filteredSections: List<Section>,
    coroutineScope: CoroutineScope,
    contentLength: Int,
    verticalScrollState: ScrollState,
    filterQuery: MutableState<String>,
    showSections: MutableState<Boolean>,
    textLayoutResult: MutableState<TextLayoutResult?>
) {
    Text(
        "Go to section",
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium
    )
    TextField(
        value = filterQuery.value,
        onValueChange = { filterQuery.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        placeholder = { Text("Filter sections") },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
    HorizontalDivider()
    LazyColumn {
        items(filteredSections) { section ->
            Text(
                text = section.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The sheet is closed before scrolling starts. The section's offset is
                        // clamped to 0..contentLength, since getLineForOffset accepts the offset
                        // just past the last character. The view then scrolls so that line's top
                        // is at the top of the viewport, without the margin that
                        // contentScreenScrollToOffset leaves. Nothing scrolls before the read-only
                        // text has been laid out.
                        showSections.value = false
                        coroutineScope.launch {
                            val layout = textLayoutResult.value ?: return@launch
                            val offset = section.charOffset.coerceIn(0, contentLength)
                            val line = layout.getLineForOffset(offset)
                            verticalScrollState.animateScrollTo(layout.getLineTop(line).toInt())
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            )
        }
        // The placeholder is only the list's last item, so an empty filter result still shows the
        // header and the filter field above it.
        if (filteredSections.isEmpty()) {
            item {
                Text("No sections found", modifier = Modifier.padding(16.dp))
            }
        }
    }
}

// --- Save As Dialog ---
@Composable
private fun SaveAsDialog(
    viewModel: ContentViewModel,
    appViewModel: AppViewModel,
    currentFileName: String,
    onDismiss: () -> Unit,
    onSave: (ByteArray, String, String) -> Unit,
    onError: (String) -> Unit
) {
    // The dialog's own scope runs the encryption, so leaving the dialog's composition cancels an
    // encryption still in progress.
    val coroutineScope = rememberCoroutineScope()
    // Offer the current name without its ".sal2" / ".sal" extension.
    val suggestedName = remember(currentFileName) {
        // For example, "diary.sal2" suggests "diary", "old.SAL" suggests "old", and any other name
        // is offered unchanged.
        if (currentFileName.endsWith(".sal2", ignoreCase = true)) {
            currentFileName.dropLast(5)
        } else if (currentFileName.endsWith(".sal", ignoreCase = true)) {
            currentFileName.dropLast(4)
        } else {
            currentFileName
        }
    }
    // rememberSaveable keeps typed values across activity recreation. suggestedName is used only
    // for the first value of the name field.
    val fileName = rememberSaveable { mutableStateOf(suggestedName) }
    val password1 = rememberSaveable { mutableStateOf("") }
    val password2 = rememberSaveable { mutableStateOf("") }
    // isEncrypting disables the Save button while encryption runs, so repeated taps cannot start
    // it twice.
    val isEncrypting = rememberSaveable { mutableStateOf(false) }
    val validationError = rememberSaveable { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SaveAsConfirmButton(
                fileName, validationError, password1, password2, isEncrypting,
                coroutineScope, viewModel, onSave, onDismiss, onError
            )
        },
        dismissButton = { SaveAsDismissButton(onDismiss) },
        title = { Text("Save File As") },
        text = { SaveAsDialogFields(fileName, validationError, password1, password2) }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun contentTopBar(
    searchVisible: MutableState<Boolean>,
    searchFocusRequester: FocusRequester,
    viewModel: ContentViewModel,
    searchFieldValue: MutableState<TextFieldValue>,
    matchRanges: State<List<IntRange>>,
    currentMatchIndex: State<Int>,
    fileName: String,
    isSal2: Boolean,
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    context: Context,
    isEditMode: State<Boolean>,
    alwaysReopenForEdit: State<Boolean>,
    reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isDirty: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    dontAskAgainChecked: MutableState<Boolean>,
    showReopenDialog: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    openFileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit,
    showDiscardDialog: MutableState<Boolean>,
    showSaveAsDialog: MutableState<Boolean>,
    sections: State<List<Section>>,
    showSections: MutableState<Boolean>,
) {
    // Either a search bar or the normal title bar fills the top slot, chosen by searchVisible, and
    // both are followed by a divider. Each keystroke in the search field updates the local field
    // value, which keeps the selection and cursor, and sends the plain text to the view model.
    if (searchVisible.value) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TopAppBar(
                title = {
                    TextField(
                        value = searchFieldValue.value,
                        onValueChange = { tfv ->
                            searchFieldValue.value = tfv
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
                    if (matchRanges.value.isNotEmpty()) {
                        // The counter is 1-based, so index 0 of 7 matches reads "1/7". It
                        // disappears when there are no matches.
                        Text(
                            "${currentMatchIndex.value + 1}/${matchRanges.value.size}",
                            modifier = Modifier.padding(end = 4.dp),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    IconButton(
                        onClick = { viewModel.previousMatch() },
                        enabled = matchRanges.value.size > 1
                    ) {
                        // Previous and next are disabled unless there are at least two matches.
                        // Stepping between matches is left to the view model, and the
                        // LaunchedEffect in ContentScreen then scrolls to the new current match.
                        Icon(Icons.Default.KeyboardArrowUp, "Previous match")
                    }
                    IconButton(
                        onClick = { viewModel.nextMatch() },
                        enabled = matchRanges.value.size > 1
                    ) {
                        Icon(Icons.Default.KeyboardArrowDown, "Next match")
                    }
                    IconButton(onClick = { closeSearch(viewModel, searchVisible) }) {
                        Icon(Icons.Default.Close, "Close search")
                    }
                }
            )
            HorizontalDivider()
        }
    } else {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TopAppBar(
                title = { TopBarTitle(fileName) },
                actions = {
                    TopBarActions(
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

@Composable
private fun salWarningTitle() {
    Text("Save as .sal2")
}

@Composable
private fun salWarningText() {
    Text("A .sal file cannot be saved in its own format. The text will be saved as a new .sal2 file.")
}

@Composable
private fun reopenTitle() {
    Text("Re-open for editing")
}

@Composable
private fun mismatchTitle() {
    Text("Different file selected")
}

@Composable
private fun mismatchConfirmButton(
    uri: Uri,
    context: Context,
    appViewModel: AppViewModel,
    onOpenNewFile: () -> Unit,
    viewModel: ContentViewModel,
    mismatchName: MutableState<String>,
    mismatchUri: MutableState<Uri?>,
) {
    // Holds all three mismatch choices in the confirm slot, stacked and aligned to the end.
    Column(horizontalAlignment = Alignment.End) {
        // "Open" treats the selected document as a new file. The dialog is closed first, so if
        // reading fails it simply disappears and the current file stays. Unlike onOpenFileResult,
        // this path takes the permission after the read and marks the file writable whatever its
        // extension.
        TextButton(
            onClick = {
                val name = mismatchName.value
                mismatchUri.value = null
                val bytes =
                    try {
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    } catch (e: Exception) {
                        null
                    } ?: return@TextButton
                try {
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {}
                appViewModel.setCurrentFile(SalFile(bytes, name, uri.toString()))
                appViewModel.setSourceUri(uri)
                appViewModel.setDecryptedContent(null)
                appViewModel.setCurrentPassword(null)
                appViewModel.setWritable(true)
                onOpenNewFile()
            },
        ) {
            Text("Open \"${mismatchName.value}\"")
        }
        // "Use this file" accepts the differently named document as the backing file for the
        // current text, with the same effect as a name match in onReopenResult.
        TextButton(
            onClick = {
                mismatchUri.value = null
                applyReopenUri(context, appViewModel, viewModel, uri)
            },
        ) {
            Text("Use this file")
        }
        TextButton(onClick = { mismatchUri.value = null }) { Text("Cancel") }
    }
}

@Composable
private fun discardTitle() {
    Text("Discard changes?")
}

@Composable
private fun discardText() {
    Text("You have unsaved changes. Open another file and lose them?")
}

@Composable
private fun discardConfirmButton(
    appViewModel: AppViewModel,
    openFileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showDiscardDialog: MutableState<Boolean>,
) {
    // Closes the dialog before launching the picker, so the dialog is gone when the picker
    // returns.
    TextButton(
        onClick = {
            showDiscardDialog.value = false
            launchOpenFilePicker(openFileLauncher, appViewModel)
        },
    ) {
        Text("Discard")
    }
}

@Composable
private fun discardDismissButton(showDiscardDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDiscardDialog.value = false }) { Text("Cancel") }
}

@Composable
private fun SaveAsDialogFields(
    fileName: MutableState<String>,
    validationError: MutableState<String?>,
    password1: MutableState<String>,
    password2: MutableState<String>,
) {
Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier = Modifier,
) {
    // Every field clears the validation message on change, so an error stays visible only until
    // the user edits something. The ".sal2" suffix is only displayed: fileName never includes it,
    // and the extension is appended in ContentScreen's onSave callback.
    OutlinedTextField(
        value = fileName.value,
        onValueChange = {
            fileName.value = it
            validationError.value = null
        },
        label = { Text("File name") },
        suffix = { Text(".sal2") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = password1.value,
        onValueChange = {
            password1.value = it
            validationError.value = null
        },
        label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = password2.value,
        onValueChange = {
            password2.value = it
            validationError.value = null
        },
        label = { Text("Confirm password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    validationError.value?.let { error ->
        Spacer(Modifier.height(4.dp))
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
}

@Composable
private fun SaveAsConfirmButton(
    fileName: MutableState<String>,
    validationError: MutableState<String?>,
    password1: MutableState<String>,
    password2: MutableState<String>,
    isEncrypting: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    viewModel: ContentViewModel,
    onSave: (ByteArray, String, String) -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
) {
    // Checks run in order and stop at the first failure: a blank name, then a blank password, then
    // differing passwords. For name "a", password "x" and confirmation "y", the message is
    // "Passwords do not match". A name made only of spaces counts as blank, and surrounding spaces
    // are trimmed before saving.
    Button(
        onClick = {
            // Validate
            when {
                fileName.value.isBlank() -> {
                    validationError.value = "File name must not be empty"
                    return@Button
                }
                password1.value.isBlank() -> {
                    validationError.value = "Password must not be empty"
                    return@Button
                }
                password1.value != password2.value -> {
                    validationError.value = "Passwords do not match"
                    return@Button
                }
            }

            isEncrypting.value = true
            coroutineScope.launch {
                // Any exception from encryptContent becomes null, which is reported as a generic
                // "Encryption failed" through onError rather than the exception's message.
                val result = try {
                    viewModel.encryptContent(password1.value)
                } catch (_: Exception) {
                    null
                }
                // The flag is reset on both outcomes. On success, onSave stores the bytes and
                // starts the picker, after which onDismiss closes the dialog and its typed fields
                // are discarded. On failure, the dialog stays open for another try.
                isEncrypting.value = false
                if (result != null) {
                    onSave(result, password1.value, fileName.value.trim())
                    // onSave only launches the picker; the dialog closes here.
                    onDismiss()
                } else {
                    onError("Encryption failed")
                }
            }
        },
        enabled = !isEncrypting.value,
    ) {
        Text(if (isEncrypting.value) "Encrypting…" else "Save")
    }
}

@Composable
private fun SaveAsDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

/**
 * Writes the encrypted bytes to the picked document as [trySave] does. Only when that succeeds,
 * the document becomes the current file: writable, with the password it was saved with and the
 * edited text as its decrypted content.
 */
private suspend fun performSaveAs(
    context: Context,
    targetUri: Uri,
    save: PendingSaveAs,
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    onSaveAsComplete: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // A failed write leaves the current file, URI, password and dirty state untouched.
    if (!trySave(context.contentResolver, targetUri, save.bytes)) {
        snackbarHostState.showSnackbar("Save failed — use Save As")
        return
    }
    // The stored name is the one typed in the dialog with ".sal2" added, not a name read back from
    // the created document.
    appViewModel.setCurrentFile(SalFile(save.bytes, save.suggestedName, targetUri.toString()))
    appViewModel.setSourceUri(targetUri)
    appViewModel.setWritable(true)
    appViewModel.setCurrentPassword(save.password)
    // The edited text becomes the decrypted content, so AppViewModel's text matches the bytes just
    // written with save.password.
    appViewModel.setDecryptedContent(viewModel.editedContent.value)
    viewModel.onSavedSuccessfully()
    snackbarHostState.showSnackbar("Saved")
    // Because showSnackbar suspends until the message is dismissed, onSaveAsComplete runs only
    // after the "Saved" message has gone.
    onSaveAsComplete()
}
