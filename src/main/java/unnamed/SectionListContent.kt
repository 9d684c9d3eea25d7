/*
 * Draws a section picker with a title, a single-line search field and a lazy list of sections. The
 * list content comes from SectionListItems, which receives the coroutine scope, the selected
 * index, the scroll state and the two mutable state holders. The query text lives in the caller's
 * sectionQuery state, so its value outlives a recomposition of this function.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** "Go to section" header, filter field and section list. */
@Composable
fun SectionListContent(
    scope: ColumnScope,
    sections: List<Any?>,
    coroutineScope: CoroutineScope,
    selectedIndex: Int,
    scrollState: ScrollState,
    sectionQuery: MutableState<String>,
    menuVisible: MutableState<*>,
    selectedSection: MutableState<*>,
) {
    // The title's padding is slightly tighter at the bottom than at the top, which keeps it close
    // to the field below.
    androidx.compose.material3.Text(
        text = "Go to section",
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium
    )
    // The value is read during composition, so each change to sectionQuery recomposes this
    // function.
    val searchQuery = sectionQuery.value
    // All container and indicator colours are transparent, so the field shows only its text and
    // placeholder.
    androidx.compose.material3.TextField(
                value = searchQuery,
                onValueChange = { sectionQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                placeholder = { androidx.compose.material3.Text("Search") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
    // The divider separates the search field from the list.
    HorizontalDivider()
    // The item builder is cached and rebuilt only when sections, coroutineScope, selectedIndex or
    // scrollState change. menuVisible and selectedSection are not keys, so the holders passed on
    // the first build stay in use.
    val sectionItems = remember(sections, coroutineScope, selectedIndex, scrollState) {
        SectionListItems(sections, coroutineScope, selectedIndex, scrollState, menuVisible, selectedSection)
    }
    // The cached builder is passed as the LazyColumn's content, and it is what declares the rows.
    LazyColumn(content = sectionItems)
}
