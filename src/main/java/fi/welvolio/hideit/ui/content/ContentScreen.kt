package fi.welvolio.hideit.ui.content

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.shared.storage.PasswordRepository
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Turns a wildcard pattern into a case-insensitive regex. '%' matches exactly one character and
 * '*' matches any run, including an empty one. The listed regex metacharacters are escaped so they
 * match literally. For example, "a%c*" becomes "a.c.*" and "v1.0" becomes "v1\.0".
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
    return Regex(sb.toString(), RegexOption.IGNORE_CASE)
}

/**
 * An empty query keeps every title. Without '%' or '*' this is a plain case-insensitive substring
 * test, so no regex is built.
 */
private fun sectionMatches(title: String, query: String): Boolean {
    if (query.isEmpty()) return true
    if (!query.contains('*') && !query.contains('%')) {
        return title.contains(query, ignoreCase = true)
    }
    // containsMatchIn is unanchored, so "a*b" matches anywhere in the title, e.g. inside "xa--by".
    return globToRegex(query).containsMatchIn(title)
}

private fun trySave(contentResolver: ContentResolver, uri: Uri, bytes: ByteArray): Boolean {
    return try {
        // Mode "wt" truncates the target, so a shorter payload leaves no stale tail from the old
        // file. The result is true only when a stream was opened and the write finished. A null
        // stream or any exception gives false.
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
    // Extension check is case-insensitive, so "notes.SAL2" also counts.
    val isSal2 = fileName.endsWith(".sal2", ignoreCase = true)
    val alwaysReopenForEdit = viewModel.alwaysReopenForEdit.collectAsStateWithLifecycle()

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
    val pendingSaveAs = remember { mutableStateOf<ByteArray?>(null) }
    val verticalScrollState = rememberScrollState()
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val focusRequester = remember { FocusRequester() }
    // The sheet opens straight to full height with no half-expanded stop.
    val sectionSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Any stored name other than "serif" or "sans" falls back to monospace.
    val fontFamily = when (fontFamilyName) {
        "serif" -> FontFamily.Serif
        "sans" -> FontFamily.SansSerif
        else -> FontFamily.Monospace
    }

    val contentLength = editedContent.value.length

    // Highlight every search match, the current one in a stronger colour
    val annotatedContent = remember(editedContent.value, matchRanges.value, currentMatchIndex.value) {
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

    val reopenDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleReopenDocumentResult(result, context, appViewModel, viewModel, mismatchUri, mismatchName)
    }

    val openFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleOpenFileResult(result, context, appViewModel, onOpenNewFile)
    }

    val createDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleCreateDocumentResult(
            result,
            coroutineScope,
            pendingSaveAs,
            context,
            appViewModel,
            viewModel,
            onSaveAsComplete,
            snackbarHostState,
        )
    }

    // Navigate to current match when index changes
    LaunchedEffect(currentMatchIndex.value, matchRanges.value) {
        if (matchRanges.value.isNotEmpty()) {
            // Before the first text layout there are no coordinates to scroll to. This effect
            // reruns only when the index or the ranges change.
            val layout = textLayoutResult.value ?: return@LaunchedEffect
            val range = matchRanges.value[currentMatchIndex.value]
            // getBoundingBox throws for an offset outside the laid-out text, e.g. a range from a
            // previous content. Such failures are ignored so the screen does not crash.
            try {
                val bounds = layout.getBoundingBox(range.first)
                // Leaves 250 px above the match so it is not pinned to the top edge. A match at
                // y=900 scrolls to 650, and one at y=100 clamps to 0.
                val targetY = (bounds.top - 250f).coerceAtLeast(0f).roundToInt()
                verticalScrollState.animateScrollTo(targetY)
            } catch (_: Throwable) {
            }
        }
    }

    // Auto-focus search field when it becomes visible and restore last query
    LaunchedEffect(searchVisible.value) {
        if (searchVisible.value) {
            if (lastSearchQuery.isNotEmpty()) {
                // The whole previous query is selected, so typing replaces it.
                searchFieldValue.value = TextFieldValue(lastSearchQuery, TextRange(0, lastSearchQuery.length))
                // The field was set programmatically, not through its change callback, so the
                // search has to be rerun here.
                viewModel.onSearchQueryChanged(lastSearchQuery)
            }
            focusRequester.requestFocus()
        } else {
            // Only the field is cleared on hide. lastSearchQuery stays in the view model for the
            // next opening.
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
                showSaveAsDialog,
                sections,
                showSections,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        screenContent(
            paddingValues,
            viewModel,
            fontFamily,
            verticalScrollState,
            isEditMode,
            editedContent,
            fontSize,
            annotatedContent,
            textLayoutResult,
        )
    }

    if (showSalWarningDialog.value) {
        AlertDialog(
            onDismissRequest = { showSalWarningDialog.value = false },
            confirmButton = { salWarningConfirmButton(showSalWarningDialog, showSaveAsDialog) },
            dismissButton = { salWarningDismissButton(showSalWarningDialog) },
            title = { salWarningTitle() },
            text = { salWarningText() },
        )
    }

    if (showReopenDialog.value) {
        AlertDialog(
            onDismissRequest = { showReopenDialog.value = false },
            confirmButton = {
                reopenConfirmButton(viewModel, appViewModel, reopenDocumentLauncher, showReopenDialog, dontAskAgainChecked)
            },
            dismissButton = { reopenDismissButton(showReopenDialog) },
            title = { reopenTitle() },
            text = { reopenText(dontAskAgainChecked) },
        )
    }

    // The dialog stays up as long as mismatchUri is non-null, and dismissing it clears the URI. It
    // has no dismiss button, only the confirm action.
    mismatchUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { mismatchUri.value = null },
            confirmButton = {
                mismatchConfirmButton(uri, context, appViewModel, onOpenNewFile, viewModel, mismatchName, mismatchUri)
            },
            title = { mismatchTitle() },
            text = { mismatchText(appViewModel, mismatchName) },
        )
    }

    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            confirmButton = { discardConfirmButton(appViewModel, openFileLauncher, showDiscardDialog) },
            dismissButton = { discardDismissButton(showDiscardDialog) },
            title = { discardTitle() },
            text = { discardText() },
        )
    }

    if (showSaveAsDialog.value) {
        SaveAsDialog(
            viewModel,
            appViewModel,
            fileName,
            { showSaveAsDialog.value = false },
            { bytes: ByteArray, suggestedName: String, mimeType: String ->
                pendingSaveAs.value = bytes
                createDocumentLauncher.launch(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        // CATEGORY_OPENABLE limits the picker to locations that can be opened as
                        // streams, which trySave-style writing needs.
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mimeType
                        putExtra(Intent.EXTRA_TITLE, suggestedName)
                    }
                )
            },
            { message: String ->
                coroutineScope.launch { snackbarHostState.showSnackbar(message) }
            },
        )
    }

    if (showSections.value) {
        // This is remembered inside the if, so the filter resets to empty each time the sheet is
        // reopened.
        val filterQuery = remember { mutableStateOf("") }
        // Filtering reruns only when the query or the section list changes.
        val filteredSections = remember(filterQuery.value, sections.value) {
            sections.value.filter { sectionMatches(it.title, filterQuery.value) }
        }
        ModalBottomSheet(
            onDismissRequest = { showSections.value = false },
            sheetState = sectionSheetState,
        ) {
            sectionsSheet(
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
