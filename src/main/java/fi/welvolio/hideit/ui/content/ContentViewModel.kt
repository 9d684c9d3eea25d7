/*
 * Holds one text document for viewing and editing. It keeps a saved copy and an edited copy. The
 * saved copy drives the section list, and comparing the two copies gives the dirty flag. Edits
 * drive a case-insensitive search. The screen calls onContentChanged as the text changes, then
 * either onSavedSuccessfully after storing the bytes from encryptContent, or discardChanges to
 * revert. A new search query resets the current match to 0, and nextMatch/previousMatch wrap
 * around the match count. Appearance settings are read from AppPreferences, and one of them is
 * also written back to it.
 */
package fi.welvolio.hideit.ui.content

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fi.welvolio.hideit.AppPreferences
import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContentViewModel(
    private val appPreferences: AppPreferences,
    val content: String,
) : ViewModel() {

    /**
     * This copy changes only in onSavedSuccessfully, so sections follow the saved text and not
     * unsaved edits.
     */
    private val _savedContent = MutableStateFlow(content)
    /**
     * The initial value is parsed straight from content, so readers see sections before the lazily
     * started flow runs.
     */
    val sections: StateFlow<List<Section>> = _savedContent
        .map { sortedSections(parseSections(it)) }
        .stateIn(viewModelScope, SharingStarted.Lazily, sortedSections(parseSections(content)))

    private val _editedContent = MutableStateFlow(content)
    val editedContent: StateFlow<String> = _editedContent.asStateFlow()

    private val _isEditMode = MutableStateFlow(false)
    val isEditMode: StateFlow<Boolean> = _isEditMode.asStateFlow()

    /**
     * It starts eagerly so the value is current without a collector, and it returns to false if
     * the edits are typed back to match the saved text.
     */
    val isDirty: StateFlow<Boolean> = combine(_editedContent, _savedContent) { edited, saved ->
        edited != saved
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // In-content search
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * This keeps the last non-empty query, so clearing the search field does not lose it.
     */
    private val _lastSearchQuery = MutableStateFlow("")
    val lastSearchQuery: StateFlow<String> = _lastSearchQuery.asStateFlow()

    private val _currentMatchIndex = MutableStateFlow(0)
    val currentMatchIndex: StateFlow<Int> = _currentMatchIndex.asStateFlow()

    /**
     * The ranges are offsets into the edited text, not the saved text.
     */
    val matchRanges: StateFlow<List<IntRange>> = combine(_searchQuery, _editedContent) { query, text ->
        if (query.isEmpty()) return@combine emptyList<IntRange>()
        val lowerText = text.lowercase()
        val lowerQuery = query.lowercase()
        val ranges = mutableListOf<IntRange>()
        var start = 0
        while (start < lowerText.length) {
            val idx = lowerText.indexOf(lowerQuery, startIndex = start)
            if (idx < 0) break
            ranges.add(idx until (idx + query.length))
            // Stepping by one character, not by the query length, also finds overlapping matches:
            // "aa" in "aaa" yields 0..1 and 1..2.
            start = idx + 1
        }
        ranges
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Appearance
    val fontFamily: StateFlow<String> = appPreferences.fontFamily
        .stateIn(viewModelScope, SharingStarted.Lazily, "monospace")
    val fontSize: StateFlow<Int> = appPreferences.fontSize
        .stateIn(viewModelScope, SharingStarted.Lazily, 14)
    val alwaysReopenForEdit: StateFlow<Boolean> = appPreferences.alwaysReopenForEdit
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    fun setAlwaysReopenForEdit(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAlwaysReopenForEdit(enabled) }
    }

    fun toggleEditMode() { _isEditMode.value = !_isEditMode.value }

    fun onContentChanged(text: String) { _editedContent.value = text }

    fun onSavedSuccessfully() { _savedContent.value = _editedContent.value }

    fun discardChanges() { _editedContent.value = _savedContent.value }

    /**
     * The edited text, not the saved text, is encoded as UTF-8 and encrypted on the Default
     * dispatcher. The caller then calls onSavedSuccessfully once the bytes are stored.
     */
    suspend fun encryptContent(password: String): ByteArray = withContext(Dispatchers.Default) {
        Sal2Encryptor().encrypt(_editedContent.value.toByteArray(Charsets.UTF_8), password)
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        // The index is reset because the previous index may exceed the new query's match count.
        _currentMatchIndex.value = 0
        if (query.isNotEmpty()) _lastSearchQuery.value = query
    }

    fun nextMatch() {
        val size = matchRanges.value.size
        // With no matches, the index is left unchanged.
        if (size == 0) return
        // The index wraps forward: with 3 matches, index 2 moves to 0.
        _currentMatchIndex.value = (_currentMatchIndex.value + 1) % size
    }

    fun previousMatch() {
        val size = matchRanges.value.size
        if (size == 0) return
        // Adding size keeps the value non-negative: with 3 matches, index 0 becomes (0 - 1 + 3) %
        // 3 = 2.
        _currentMatchIndex.value = (_currentMatchIndex.value - 1 + size) % size
    }
}

/**
 * Parses section headers from the full content string.
 *
 * Every line starting with `==` opens a section anchored at that line. Its title is the first
 * following line (before the next `==` line) that is not blank, does not start with `#`
 * (markdown heading) and does not start with `-` (markdown list item). When at least one
 * section is found, the first such qualifying line of the whole content is inserted at the
 * start as the document-title entry at offset 0.
 */
internal fun parseSections(content: String): List<Section> {
    // Collect (lineStartChar, line without trailing '\r') pairs
    data class LineInfo(val offset: Int, val text: String)
    val lines = mutableListOf<LineInfo>()
    var pos = 0
    // Each line's start offset is recorded before splitting. A trailing newline adds no empty
    // final line, because the loop stops at the content length.
    while (pos < content.length) {
        val nl = content.indexOf('\n', pos)
        val end = if (nl < 0) content.length else nl
        // The offset stays at the raw line start, and only the stored text loses its carriage
        // return.
        lines.add(LineInfo(pos, content.substring(pos, end).trimEnd('\r')))
        pos = if (nl < 0) content.length else nl + 1
    }

    val result = mutableListOf<Section>()
    for (i in lines.indices) {
        val line = lines[i]
        if (!line.text.startsWith("==")) continue
        // Look for the next title candidate after this sub-heading
        var titleCandidateOffset: Int? = null
        var titleCandidateText: String? = null
        for (j in i + 1 until lines.size) {
            if (lines[j].text.startsWith("==")) break  // another sub-heading — stop
            val t = lines[j].text
            if (t.isBlank() || t.startsWith("#") || t.startsWith("-")) continue
            titleCandidateOffset = lines[j].offset
            titleCandidateText = t.trim()
            break
        }
        // An "==" line with no qualifying line before the next "==" line gets no entry.
        if (titleCandidateOffset != null && titleCandidateText != null) {
            result.add(Section(titleCandidateText, line.offset))
        }
    }

    // Document title: first title candidate line of the whole content
    if (result.isNotEmpty()) {
        // If the content starts with "==" followed by the line "Foo", this also finds "Foo", so
        // the result holds two entries titled Foo, both at offset 0.
        val docTitle = lines.firstOrNull { it.text.isNotBlank() && !it.text.startsWith("#") && !it.text.startsWith("-") }?.text?.trim()
        if (docTitle != null) {
            result.add(0, Section(docTitle, 0))
        }
    }

    return result
}

/**
 * Returns [sections] with all entries except the first sorted alphabetically (ignoring case).
 */
internal fun sortedSections(sections: List<Section>): List<Section> {
    if (sections.isEmpty()) return sections
    val first = sections.first()
    // The document-title entry stays first. sortedWith is stable, so titles that differ only by
    // case keep their document order.
    return listOf(first) + sections.drop(1).sortedWith { a, b -> a.title.lowercase().compareTo(b.title.lowercase()) }
}
