package fi.welvolio.hideit.ui.content

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom sheet content: a filter field above a list of the matching sections.
@Composable
fun ColumnScope.SectionNavigationSheet(
    filteredSections: List<DisplayItem.Section>,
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
                text = section.pureText,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The sheet is closed at once, while the suspending scroll runs in the
                        // coroutine afterwards.
                        showSections.value = false
                        coroutineScope.launch {
                            // Before the text has been laid out there is nothing to measure, so
                            // the tap only closes the sheet and leaves the scroll position
                            // unchanged.
                            val layout = textLayoutResult.value ?: return@launch
                            // Clamp to 0..contentLength because getLineForOffset only accepts
                            // offsets within the laid-out text, and a section's start may lie past
                            // the current content.
                            val offset = section.startIndex.coerceIn(0, contentLength)
                            val line = layout.getLineForOffset(offset)
                            // Scroll to the top pixel of the line holding the section start, which
                            // assumes the text's layout coordinates match the scroll state's pixel
                            // offsets.
                            verticalScrollState.animateScrollTo(layout.getLineTop(line).toInt())
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            )
        }
        // With no matches, a single placeholder row is shown instead of an empty list.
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
    // Work launched here is cancelled when the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Offer the current name without its ".sal2" / ".sal" extension.
    val suggestedName = remember(currentFileName) {
        if (currentFileName.endsWith(".sal2", ignoreCase = true)) {
            // Matching ignores case, so "notes.SAL2" becomes "notes". Names with neither extension
            // are offered unchanged.
            currentFileName.dropLast(5)
        } else if (currentFileName.endsWith(".sal", ignoreCase = true)) {
            currentFileName.dropLast(4)
        } else {
            currentFileName
        }
    }
    // Seeded only on first composition. After that, a new currentFileName does not reset what the
    // user typed.
    val fileName = rememberSaveable { mutableStateOf(suggestedName) }
    val password1 = rememberSaveable { mutableStateOf("") }
    val password2 = rememberSaveable { mutableStateOf("") }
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
