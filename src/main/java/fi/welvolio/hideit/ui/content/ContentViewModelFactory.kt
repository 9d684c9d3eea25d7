/*
 * Builds a ContentViewModel from the given preferences and content, because the view model takes
 * constructor arguments.
 */
package fi.welvolio.hideit.ui.content

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.welvolio.hideit.AppPreferences

class ContentViewModelFactory(
    private val appPreferences: AppPreferences,
    private val content: String,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so a ContentViewModel is returned for whatever modelClass is
     * requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ContentViewModel(appPreferences, content) as T
}
