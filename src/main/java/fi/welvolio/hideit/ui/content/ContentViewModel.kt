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

    private val _savedContent = MutableStateFlow(content)
    /**
     * The seed is parsed from content, so sections are filled before any collector starts.
     */
    val sections: StateFlow<List<Section>> = _savedContent
        .map { parseSections(it).sortedSections() }
        .stateIn(viewModelScope, SharingStarted.Lazily, parseSections(content).sortedSections())

    private val _editedContent = MutableStateFlow(content)
    val editedContent: StateFlow<String> = _editedContent.asStateFlow()

    private val _isEditMode = MutableStateFlow(false)
    val isEditMode: StateFlow<Boolean> = _isEditMode.asStateFlow()

    /**
     * Eager sharing keeps this current even while nothing collects it.
     */
    val isDirty: StateFlow<Boolean> = combine(_editedContent, _savedContent) { edited, saved ->
        edited != saved
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // In-content search
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _lastSearchQuery = MutableStateFlow("")
    val lastSearchQuery: StateFlow<String> = _lastSearchQuery.asStateFlow()

    private val _currentMatchIndex = MutableStateFlow(0)
    val currentMatchIndex: StateFlow<Int> = _currentMatchIndex.asStateFlow()

    /**
     * Searches the edited text, so matches follow unsaved changes.
     */
    val matchRanges: StateFlow<List<IntRange>> = combine(_searchQuery, _editedContent) { query, text ->
        if (query.isEmpty()) return@combine emptyList<IntRange>()
        val lowerText = text.lowercase()
        val lowerQuery = query.lowercase()
        val ranges = mutableListOf<IntRange>()
        var start = 0
        while (start < lowerText.length) {
            // Matching runs on lowercased copies, so case is ignored. Resuming one past each hit
            // keeps overlapping matches: "aa" in "aaa" gives 0..1 and 1..2.
            val idx = lowerText.indexOf(lowerQuery, startIndex = start)
            if (idx < 0) break
            ranges.add(idx until (idx + query.length))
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

    /**
     * This clears isDirty and re-parses sections from the newly saved text.
     */
    fun onSavedSuccessfully() { _savedContent.value = _editedContent.value }

    fun discardChanges() { _editedContent.value = _savedContent.value }

    /**
     * Encrypts the edited text, not the saved copy, off the main thread. Saved state changes only
     * through onSavedSuccessfully.
     */
    suspend fun encryptContent(password: String): ByteArray = withContext(Dispatchers.Default) {
        Sal2Encryptor().encrypt(_editedContent.value.toByteArray(Charsets.UTF_8), password)
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        // Each new query starts at its first match.
        _currentMatchIndex.value = 0
        // Clearing the query leaves the last non-empty one in place.
        if (query.isNotEmpty()) _lastSearchQuery.value = query
    }

    fun nextMatch() {
        val size = matchRanges.value.size
        if (size == 0) return
        // Past the last match this wraps back to 0.
        _currentMatchIndex.value = (_currentMatchIndex.value + 1) % size
    }

    fun previousMatch() {
        val size = matchRanges.value.size
        if (size == 0) return
        // Adding size keeps the left operand non-negative: index 0 of 3 wraps to 2.
        _currentMatchIndex.value = (_currentMatchIndex.value - 1 + size) % size
    }
}
