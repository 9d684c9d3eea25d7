package fi.welvolio.hideit.ui.content

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.AppViewModel
import fi.welvolio.hideit.R

/**
 * The checkbox state is passed in by the caller so that the confirm button reads the same value
 * the user ticked.
 */
@Composable
private fun ReopenDialogBody(dontAskAgainChecked: MutableState<Boolean>) {
        Column {
            Text("This file was opened in read-only mode. Re-open it for editing?")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = dontAskAgainChecked.value, onCheckedChange = { dontAskAgainChecked.value = it })
                Text("Don't ask again", style = MaterialTheme.typography.bodyMedium)
            }
        }
}

@Composable
private fun ReopenConfirmButton(viewModel: ContentViewModel, appViewModel: AppViewModel, reopenDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, showReopenDialog: MutableState<Boolean>, dontAskAgainChecked: MutableState<Boolean>) {
        // The dialog is closed before the picker launches. The "don't ask again" choice is saved
        // only on confirm, so ticking the box and then dismissing stores nothing.
        TextButton(onClick = {
            showReopenDialog.value = false
            if (dontAskAgainChecked.value) viewModel.setAlwaysReopenForEdit(true)
            launchReopenPicker(reopenDocumentLauncher, appViewModel)
        }) { Text(stringResource(R.string.content_reopen_button)) }
}

@Composable
private fun ReopenDismissButton(showReopenDialog: MutableState<Boolean>) {
        // This only hides the dialog and ignores the checkbox value.
        TextButton(onClick = { showReopenDialog.value = false }) { Text(stringResource(R.string.content_dismiss)) }
}

private fun clearMismatchUri(mismatchUri: MutableState<Uri?>) {
        mismatchUri.value = null
    }

@Composable
private fun MismatchMessage(appViewModel: AppViewModel, mismatchName: MutableState<String>) {
        // With no current file, the quotes show an empty name rather than "null".
        val currentName = appViewModel.currentFile?.displayName ?: ""
        Text("You selected \"${mismatchName.value}\" but you are editing \"$currentName\". What would you like to do?")
}
