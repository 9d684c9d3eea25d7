/*
 * Renders the content screen body in one of two modes chosen by isEditing. One mode is an editable
 * text field bound to contentText that reports each change to viewModel.onContentChanged. The
 * other is a selectable read-only view built by SelectableContent. Both modes get the same font
 * family, font size state and vertical ScrollState, and the edit field adds its own horizontal
 * scroll state.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the content screen's scaffold slot. Shows an editable BasicTextField
// while editing, otherwise the text inside a SelectionContainer.
class ContentTextFieldContent(
    @JvmField val viewModel: ContentViewModel,
    @JvmField val fontFamily: GenericFontFamily,
    @JvmField val scrollState: ScrollState,
    @JvmField val isEditing: State<Boolean>,
    @JvmField val contentText: State<String>,
    @JvmField val fontSize: State<Int>,
    @JvmField val annotatedText: AnnotatedString,
    @JvmField val mutableState: MutableState<*>,
) {
    /**
     * Takes the padding supplied by the scaffold slot and applies it before the extra 16 dp
     * horizontal and 8 dp vertical inset.
     */
    @Composable
    operator fun invoke(values: PaddingValues) {
        // Reading isEditing.value here subscribes this composition to the flag, so toggling it
        // recomposes and swaps the branch.
        val editing = isEditing.value
        val family = fontFamily
        val scroll = scrollState
        // The State object itself is kept, not its value: edit mode reads it into sp below, and
        // reading mode hands the State on to SelectableContent.
        val size = fontSize
        if (editing) {
            // ── Edit mode ──────────────────────────────────────────────────────
            BasicTextField(
                value         = contentText.value,
                onValueChange = viewModel::onContentChanged,
                modifier      = Modifier
                    .fillMaxSize()
                    .padding(values)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .verticalScroll(scroll)
                    .horizontalScroll(rememberScrollState()),
                textStyle     = MaterialTheme.typography.bodyMedium.copy(
                    color      = MaterialTheme.colorScheme.onSurface,
                    fontFamily = family,
                    fontSize   = size.value.sp,
                ),
                cursorBrush   = SolidColor(MaterialTheme.colorScheme.primary),
            )
        } else {
            // ── Reading mode ───────────────────────────────────────────────────
            SelectionContainer {
                // SelectableContent is built on each recomposition and invoked at once.
                // annotatedText and mutableState are used only in this mode.
                SelectableContent(values, scroll, family, annotatedText, size, mutableState)()
            }
        }
    }
}
