package fi.welvolio.hideit.ui.content

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fi.welvolio.hideit.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Hides the search field and clears the current query.
private fun closeSearch(viewModel: ContentViewModel, searchVisible: MutableState<Boolean>) {
    searchVisible.value = false
    viewModel.onSearchQueryChanged("")
}

@Composable
private fun TopBarTitle(fileName: String) {
    Text(fileName)
}

/**
 * The edit and save buttons appear only when isSal2 is true; search and the overflow menu always
 * appear.
 */
@Composable
private fun TopBarActions(
    isSal2: Boolean,
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    viewModel: ContentViewModel,
    context: Context,
    isEditMode: State<Boolean>,
    alwaysReopenForEdit: State<Boolean>,
    reopenDocumentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    isDirty: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    dontAskAgainChecked: MutableState<Boolean>,
    showReopenDialog: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    openFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit,
    showDiscardDialog: MutableState<Boolean>,
    showSaveAsDialog: MutableState<Boolean>,
    sections: State<List<Section>>,
    showSections: MutableState<Boolean>
) {
    if (isSal2) {
        // Unsaved changes outside edit mode get a save action
        if (isDirty.value && !isEditMode.value) {
            IconButton(
                onClick = remember(appViewModel, coroutineScope, viewModel, context) {
                    DirtySaveAction(appViewModel, coroutineScope, snackbarHostState, viewModel, context)
                },
                content = { Icon(Icons.Default.Save, contentDescription = "Save") }
            )
        }
        // In edit mode the button just leaves edit mode. Outside it, onPencilClicked gets the
        // reopen launcher and the dialog state, so entering edit mode may need more than a toggle.
        IconButton(
            onClick = remember(isEditMode, viewModel, appViewModel, alwaysReopenForEdit, reopenDocumentLauncher) {
                {
                    if (isEditMode.value) {
                        viewModel.toggleEditMode()
                    } else {
                        onPencilClicked(appViewModel, viewModel, alwaysReopenForEdit, reopenDocumentLauncher, dontAskAgainChecked, showReopenDialog)
                    }
                }
            },
            content = {
                Icon(
                    imageVector = if (isEditMode.value) Icons.Default.Check else Icons.Default.Edit,
                    contentDescription = if (isEditMode.value) "Done editing" else "Edit"
                )
            }
        )
    }
    // No keys are needed because the lambda only writes through the MutableState holder, which
    // stays the same object across recompositions.
    IconButton(
        onClick = remember {
            { searchVisible.value = true }
        },
        content = { Icon(Icons.Default.Search, contentDescription = "Search") }
    )
    IconButton(
        onClick = remember {
            { menuExpanded.value = true }
        },
        content = { Icon(Icons.Default.MoreVert, contentDescription = "More") }
    )
    // Choosing an item does not call onDismissRequest, so every item below sets menuExpanded to
    // false itself.
    DropdownMenu(
        expanded = menuExpanded.value,
        onDismissRequest = remember {
            { menuExpanded.value = false }
        }
    ) {
        DropdownMenuItem(
            text = { Text("Open file…") },
            onClick = remember(isDirty, appViewModel, openFileLauncher) {
                { onOpenFileClicked(menuExpanded, isDirty, showDiscardDialog, openFileLauncher, appViewModel) }
            }
        )
        DropdownMenuItem(
            text = { Text("Save as…") },
            onClick = remember {
                {
                    // The menu closes before the dialog opens so it does not stay expanded behind
                    // the dialog.
                    menuExpanded.value = false
                    showSaveAsDialog.value = true
                }
            }
        )
        // The Sections entry appears only when there is at least one section, so an empty list
        // never opens the sections view.
        if (sections.value.isNotEmpty()) {
            val sectionsText: @Composable () -> Unit = { Text("Sections") }
            DropdownMenuItem(
                text = sectionsText,
                onClick = remember {
                    {
                        menuExpanded.value = false
                        showSections.value = true
                    }
                }
            )
        }
        DropdownMenuItem(
            text = { Text("Settings") },
            onClick = remember(onNavigateToSettings) {
                {
                    menuExpanded.value = false
                    onNavigateToSettings()
                }
            }
        )
        DropdownMenuItem(
            text = { Text("About") },
            onClick = remember(onNavigateToAbout) {
                {
                    menuExpanded.value = false
                    onNavigateToAbout()
                }
            }
        )
    }
}
