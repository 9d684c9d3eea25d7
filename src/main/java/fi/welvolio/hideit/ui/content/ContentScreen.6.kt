/*
 * Draws the screen for an opened file: a header with the modified date, the file name and a lock
 * button, then a toolbar with an inspection-mode toggle, a section menu and a filter field. Most
 * values are read from AppViewModel on each recomposition: the current file, its decrypted content
 * and the inspection mode. Dialogs, the filter text, the selected section and the pending Save As
 * data are held in remembered local state. While isContentLoading is true, only a spinner is
 * drawn. The Save As flow stores its data in pendingSaveAs before it launches the system
 * create-document picker.
 */
package fi.welvolio.hideit.ui.content

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.shared.model.SalFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** State saved while the OS "Save As" picker is open, needed in the result callback. */
private data class PendingSaveAs(
    val bytes: ByteArray,
    val password: String,
    val suggestedName: String,
)

/**
 * Screen entry point; onLockFile is run by the header's lock button, and the file name, date and
 * section source are all derived from appViewModel rather than from ContentViewModel.
 */
@Composable
fun ContentScreen(
    viewModel: ContentViewModel,
    appViewModel: AppViewModel,
    onLockFile: () -> Unit,
    onOpenNewFile: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    /**
     * Copies the ambient text style and overrides only size, line height and font family, so the
     * filter field shows monospace text at the FileCrypto viewer metrics while keeping the theme's
     * other attributes.
     */
    val viewerTextStyle =
        LocalTextStyle.current.copy(
            fontSize = FileCrypto.VIEWER_FONT_SIZE.sp,
            lineHeight = FileCrypto.VIEWER_LINE_HEIGHT.sp,
            fontFamily = FontFamily.Monospace,
        )
    /**
     * Local copy of the mode, seeded from the view model; the effect keyed on the view model's
     * value rewrites it after any composition that sees a new value, so the icon and the toggle
     * follow changes made anywhere.
     */
    var inspectionMode by remember { mutableStateOf(appViewModel.inspectionMode) }
    LaunchedEffect(appViewModel.inspectionMode) {
        inspectionMode = appViewModel.inspectionMode
    }
    val decryptedText = appViewModel.decryptedContent
    val fileForEdit = appViewModel.currentFile
    /**
     * Keyed on the timestamp, so the formatter only runs again when the file's modification time
     * changes; a missing file or a null timestamp gives an empty string, and the header then shows
     * only the name.
     */
    val date =
        remember(fileForEdit?.lastModifiedMillis) {
            fileForEdit?.lastModifiedMillis?.let {
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(it))
            } ?: ""
        }
    val text = fileForEdit?.content ?: ""
    /**
     * Prefers the decrypted content, then the raw file content, then an empty string; this is the
     * text the section list is built from.
     */
    val decryptedTextValue = decryptedText ?: text
    val fileName = fileForEdit?.name ?: ""
    var isContentLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var showSaveAsDialog by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    var mismatchUri by remember { mutableStateOf<Uri?>(null) }
    var mismatchName by remember { mutableStateOf("") }
    /**
     * Holds the bytes, password and suggested name from SaveAsDialog while the system picker is
     * open, because the launcher's result callback gets only the activity result.
     */
    var pendingSaveAs by remember { mutableStateOf<PendingSaveAs?>(null) }
    /**
     * Both launchers use the generic StartActivityForResult contract, so each caller builds its
     * own picker Intent.
     */
    val openFileLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
            onResult = { _ -> },
        )
    val createDocumentLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
            onResult = { _ -> },
        )

    fun launchOpenFilePicker() {
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
        openFileLauncher.launch(intent)
    }

    /**
     * Asks for a persistable read and write grant so the URI can be used again later; if the
     * provider refuses with a SecurityException, the URI is still stored and marked writable.
     */
    fun applyReopenUri(uri: Uri) {
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (_: SecurityException) {}
        appViewModel.sourceUri = uri
        appViewModel.isWritable = true
    }

    /**
     * Key of the section chosen in SectionDropdown, null until the user picks one.
     */
    var selectedKey by remember { mutableStateOf<String?>(null) }

    /**
     * Early return: while loading, nothing else is composed, so state remembered further down,
     * such as filterQuery and showSections, leaves the composition and starts again from its
     * initial value once loading ends.
     */
    if (isContentLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }

    // Shown when the picked file does not match the expected one.
    val uri = mismatchUri
    /**
     * Reading the state into a local val lets it be smart-cast; the dialog is shown while a URI is
     * set, and dismissing it clears the URI.
     */
    if (uri != null) {
        AlertDialog(
            onDismissRequest = { mismatchUri = null },
            confirmButton = {
                // moved to ContentScreen.kt (mismatchConfirmButton)
            },
        )
    }

    /**
     * Shown while showDiscardDialog is set; a dismiss request only clears the flag.
     */
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            confirmButton = {
                // moved to ContentScreen.kt (discardConfirmButton)
            },
            dismissButton = {
                // moved to ContentScreen.kt (discardDismissButton)
            },
        )
    }

    /**
     * The requested name gets the .sal2 extension both in the picker title and in pendingSaveAs;
     * for example "notes" becomes "notes.sal2". Errors go to the snackbar through the coroutine
     * scope because showSnackbar suspends.
     */
    if (showSaveAsDialog) {
        SaveAsDialog(
            onDismiss = { showSaveAsDialog = false },
            onSave = { bytes: ByteArray, password: String, saveFileName: String ->
                val intent =
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/octet-stream"
                        putExtra(Intent.EXTRA_TITLE, "$saveFileName.sal2")
                    }
                pendingSaveAs = PendingSaveAs(bytes, password, "$saveFileName.sal2")
                createDocumentLauncher.launch(intent)
            },
            onError = { msg: String -> scope.launch { snackbarHostState.showSnackbar(msg) } },
        )
    }

    var filterQuery by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // SpaceBetween pushes the date and name group to the start and the lock button to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShieldWithCheckmarkIcon(
                    shieldColor = LocalInspectionTheme.current.accentGreen,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(4.dp))
                // The date and its trailing space are added only when the date is not blank, and
                // startIndex is taken after them, so the green shadow covers only the file name.
                // For example, a 16-character date plus a space gives startIndex 17, and the name
                // "a.sal2" is styled from 17 to 23. maxLines 1 keeps the label on a single line,
                // and heightIn keeps the row at least 48dp tall.
                Text(
                    text =
                        buildAnnotatedString {
                            if (date.isNotBlank()) {
                                append(date)
                                append(" ")
                            }
                            val startIndex = length
                            append(fileName)
                            addStyle(
                                SpanStyle(
                                    shadow =
                                        androidx.compose.ui.graphics.Shadow(
                                            color = LocalInspectionTheme.current.accentGreen,
                                            blurRadius = 4f,
                                        ),
                                ),
                                startIndex,
                                length,
                            )
                        },
                    style =
                        MaterialTheme.typography.labelMedium.copy(
                            textAlign = TextAlign.Start,
                            color = LocalInspectionTheme.current.accentGreen,
                        ),
                    maxLines = 1,
                    modifier =
                        Modifier.heightIn(min = 48.dp).padding(vertical = 2.dp, horizontal = 4.dp),
                )
            }

            // Locking is left to the caller through onLockFile; this screen changes no state
            // itself.
            IconButton(
                onClick = { onLockFile() },
                modifier = Modifier,
            ) {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Lock file",
                    modifier = Modifier.size(26.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new mode is written to the view model, and the local copy follows through the
            // LaunchedEffect above, so the orientation is set from the view model's new value.
            // Orientation is changed only when the context is an Activity.
            IconButton(
                modifier = Modifier.size(40.dp),
                onClick = {
                    appViewModel.inspectionMode = !inspectionMode
                    (context as? android.app.Activity)?.requestedOrientation =
                        if (appViewModel.inspectionMode) ActivityInfo.SCREEN_ORIENTATION_USER
                        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                },
            ) {
                // Icon, description and tint all come from the local inspectionMode copy. The
                // open-eye icon in the accent yellow means the mode is on.
                Icon(
                    imageVector =
                        if (inspectionMode) Icons.Default.Visibility
                        else Icons.Default.VisibilityOff,
                    contentDescription =
                        if (inspectionMode) "Hide inspection mode"
                        else "Enable inspection mode",
                    tint =
                        if (inspectionMode) LocalInspectionTheme.current.accentYellow
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(24.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Button to show the section list
            var showSections by remember { mutableStateOf(false) }
            // Recomputed on every recomposition from decryptedTextValue, so the menu follows edits
            // to the content.
            val sections = getFileSections(decryptedTextValue)
            // The button only sets showSections; the flag is cleared through the dropdown's
            // onDismiss.
            IconButton(
                modifier = Modifier.size(40.dp),
                onClick = {
                    showSections = true
                },
            ) {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = "Find sections",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(24.dp),
                )
            }
            Spacer(Modifier.width(8.dp))

            // Enter on key-down clears focus, which closes the soft keyboard, and returns true so
            // the key is consumed; every other key returns false and reaches the field normally.
            OutlinedTextField(
                modifier =
                    Modifier.weight(1f)
                        .padding(vertical = 4.dp, horizontal = 4.dp)
                        .onKeyEvent { event ->
                            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                focusManager.clearFocus()
                                true
                            } else {
                                false
                            }
                        }
                        .semantics {
                            // The current query is placed in the description, so screen readers
                            // read out both the Enter hint and the filter text.
                            contentDescription =
                                "Search, press Enter to close keyboard, \"$filterQuery\""
                        },
                value = filterQuery,
                onValueChange = { filterQuery = it },
                placeholder = {
                    Text(
                        "Filter and find…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                singleLine = true,
                textStyle = viewerTextStyle,
                trailingIcon = {
                    if (filterQuery.isNotEmpty()) {
                        // Shown only while the query is not empty; tapping it resets the query to
                        // an empty string.
                        IconButton(onClick = { filterQuery = "" }) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Clear filter",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                },
                colors =
                    OutlinedTextFieldDefaults.colors(
                        unfocusedBorderColor =
                            MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    ),
            )
            // The dropdown is offered only when there are at least two sections; with zero or one
            // section, tapping the menu button sets the flag but no list is shown.
            if (sections.size > 1) {
                Spacer(Modifier.width(8.dp))

                Column {
                    if (showSections) {
                        // Picking a section stores its key in selectedKey, and the current key is
                        // passed back in on the next recomposition.
                        SectionDropdown(
                            sections = sections,
                            selectedKey = selectedKey,
                            onSectionSelected = { key -> selectedKey = key },
                            onDismiss = { showSections = false },
                        )
                    }
                }
            }
        }
    }
}
