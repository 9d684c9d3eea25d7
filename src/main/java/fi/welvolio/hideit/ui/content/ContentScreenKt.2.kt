package fi.welvolio.hideit.ui.content

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ContentScreenContent(
    viewModel: fi.welvolio.hideit.ui.content.ContentViewModel,
    fontFamily: GenericFontFamily,
    verticalScrollState: androidx.compose.foundation.ScrollState,
    isEditModeState: androidx.compose.runtime.State<Boolean>,
    editedContentState: androidx.compose.runtime.State<String>,
    fontSizeState: androidx.compose.runtime.State<Int>,
    annotatedContent: AnnotatedString,
    textLayoutResultState: MutableState<androidx.compose.ui.text.TextLayoutResult?>,
    innerPadding: PaddingValues
) {
    // The vertical scroll state is shared by both branches, so switching edit mode keeps the
    // vertical position. Each branch remembers its own horizontal state, which resets whenever
    // that branch leaves composition.
    if (isEditModeState.value) {
        // Edit mode: editable text field using the chosen font size and family.
        BasicTextField(
            value = editedContentState.value,
            onValueChange = viewModel::updateEditedContent,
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
            // Padding comes before the scroll modifiers, so the insets stay fixed while the text
            // scrolls inside them.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .verticalScroll(verticalScrollState)
                    .horizontalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                // Only read mode records the layout. While editing, textLayoutResultState keeps
                // the last read-mode layout, which may no longer match the edited text.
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
    // The warning closes and the save-as dialog opens in the same click, so the two are never
    // shown together.
    TextButton(onClick = {
        showSalWarningDialog.value = false
        showSaveAsDialog.value = true
    }) { Text("OK") }
}

@Composable
private fun SalWarningDismissButton(showSalWarningDialog: MutableState<Boolean>) {
    TextButton(onClick = { showSalWarningDialog.value = false }) { Text("Cancel") }
}

/**
 * Dismissing the dialog outside its buttons acts like Cancel, and the save-as dialog is not
 * opened.
 */
private fun onSalWarningDismiss(showSalWarningDialog: MutableState<Boolean>) {
    showSalWarningDialog.value = false
}

private fun onReopenDismiss(showReopenDialog: MutableState<Boolean>) {
    showReopenDialog.value = false
}
