package fi.welvolio.hideit.ui.content

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import fi.welvolio.hideit.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private fun contentScreenTrySaveInPlace(
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    viewModel: ContentViewModel,
    bytes: ByteArray
) {
    val existingUri = appViewModel.sourceUri
    if (existingUri == null) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("Cannot save — use Save As")
        }
        return
    }
    coroutineScope.launch {
        val success = trySave(context.contentResolver, existingUri, bytes)
        if (success) {
            // The content is marked saved only after the write succeeds.
            viewModel.onSavedSuccessfully()
            snackbarHostState.showSnackbar("Saved")
        } else {
            snackbarHostState.showSnackbar("Save failed — use Save As")
        }
    }
}

internal fun contentScreenOnSaveClicked(
    appViewModel: AppViewModel,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    viewModel: ContentViewModel,
    context: Context
) {
    // Saving in place reuses the session password. Without one, the user must go through Save As.
    val password = appViewModel.currentPassword
    if (password == null) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("No password available — use Save As")
        }
        return
    }
    coroutineScope.launch {
        try {
            val fileBytes = viewModel.encryptContent(password)
            // The save runs in its own coroutine, so this catch covers only encryption.
            contentScreenTrySaveInPlace(appViewModel, coroutineScope, snackbarHostState, context, viewModel, fileBytes)
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Encryption failed: ${e.message}")
        }
    }
}

internal fun contentScreenScrollToOffset(
    coroutineScope: CoroutineScope,
    textLayoutResult: MutableState<TextLayoutResult?>,
    contentLength: Int,
    verticalScrollState: ScrollState,
    charOffset: Int
) {
    val layoutResult = textLayoutResult.value ?: return
    coroutineScope.launch {
        // Any failure from the lookup or the scroll is dropped, so a bad jump just leaves the view
        // where it was.
        runCatching {
            // Clamps into 0..length-1; empty content gives the range 0..0. With length 10, offset
            // 15 becomes 9. A box top of 500 scrolls to 380, and a top of 50 scrolls to 0.
            val clampedOffset = charOffset.coerceIn(0, (contentLength - 1).coerceAtLeast(0))
            val boundingBox = layoutResult.getBoundingBox(clampedOffset)
            // Leave some room above the target line.
            verticalScrollState.animateScrollTo((boundingBox.top - 120f).coerceAtLeast(0f).roundToInt())
        }
    }
}

@Composable
private fun contentScreenSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
