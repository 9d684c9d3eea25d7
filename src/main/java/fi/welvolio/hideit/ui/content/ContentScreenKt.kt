package fi.welvolio.hideit.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.shared.model.SalFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun readMismatchName(state: MutableState<String?>): String? = state.value

private fun writeMismatchName(state: MutableState<String?>, value: String?) {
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

private fun applyReopenUri(
    context: Context,
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    uri: Uri
) {
    // Request persistable permission for write access
    try {
        // Providers that give no persistable grant throw SecurityException. Reopening still goes
        // ahead on the picker's temporary grant.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    } catch (_: SecurityException) { /* best effort */ }
    // Source and writability are set before toggling, so edit mode turns on against the newly
    // picked URI.
    appViewModel.setSourceUri(uri)
    appViewModel.setWritable(true)
    viewModel.toggleEditMode()
}

private fun onReopenResult(
    context: Context,
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    mismatchUri: MutableState<Uri?>,
    mismatchName: MutableState<String?>,
    result: ActivityResult
) {
    if (result.resultCode != Activity.RESULT_OK) return
    val uri = result.data?.data ?: return

    val cursor = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null, null, null
    )
    // Falls back to the URI's last path segment, then to "", when the provider gives no row or no
    // DISPLAY_NAME column.
    val selectedName = cursor?.use {
        if (it.moveToFirst()) {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0) it.getString(idx) else null
        } else null
    } ?: uri.lastPathSegment ?: ""

    val currentName = appViewModel.currentFile?.displayName
    // The match ignores case, so "Notes.sal2" and "notes.SAL2" count as the same file. With no
    // current file, currentName is null and the check always fails, so the pick goes to the
    // mismatch path.
    if (selectedName.equals(currentName, ignoreCase = true)) {
        applyReopenUri(context, appViewModel, viewModel, uri)
    } else {
        // On a mismatch the URI and name are only stored. Nothing is made writable and edit mode
        // stays off here.
        writeMismatchUri(mismatchUri, uri)
        writeMismatchName(mismatchName, selectedName)
    }
}

private fun launchReopenPicker(
    reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appViewModel: AppViewModel
) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/octet-stream"
        // Starts the picker at the current source document's location when one is known.
        appViewModel.sourceUri?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
    }
    reopenDocumentLauncher.launch(intent)
}

private fun onPencilClicked(
    appViewModel: AppViewModel,
    viewModel: ContentViewModel,
    alwaysReopenForEdit: State<Boolean>,
    reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    dontAskAgainChecked: MutableState<Boolean>,
    showReopenDialog: MutableState<Boolean>
) {
    when {
        // A writable file toggles edit mode directly, even when always-reopen is set.
        appViewModel.isWritable -> viewModel.toggleEditMode()
        readAlwaysReopenForEdit(alwaysReopenForEdit) -> launchReopenPicker(reopenDocumentLauncher, appViewModel)
        else -> {
            // The checkbox is reset every time the dialog is shown, so an earlier choice never
            // carries over.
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
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    } catch (_: SecurityException) { /* best effort */ }

    // The whole document is read into memory. A null stream or any read error ends here with no
    // state changed.
    val bytes = try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (_: Exception) { null } ?: return

    val cursor = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null, null, null
    )
    val displayName = cursor?.use {
        if (it.moveToFirst()) {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0) it.getString(idx) else null
        } else null
    } ?: uri.lastPathSegment ?: "unknown.sal2"

    appViewModel.setCurrentFile(SalFile(bytes, displayName, uri.toString()))
    appViewModel.setSourceUri(uri)
    // Clears the previous file's decrypted text and password so they are never applied to the new
    // bytes.
    appViewModel.setDecryptedContent(null)
    appViewModel.setCurrentPassword(null)
    // Only ".sal2" names, in any case, are writable. "a.SAL2" gives true and "a.sal" gives false.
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
    // The menu closes first, whichever branch follows.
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
    val targetUri = result.data?.data ?: return
    // Without a pending request the result is ignored. It is cleared before the save starts, so
    // one request is saved at most once.
    val save = readPendingSaveAs(pendingSaveAs) ?: return
    writePendingSaveAs(pendingSaveAs, null)
    coroutineScope.launch {
        performSaveAs(context, targetUri, save, appViewModel, viewModel, onSaveAsComplete, snackbarHostState)
    }
}
