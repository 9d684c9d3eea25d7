package fi.welvolio.hideit

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import fi.welvolio.hideit.shared.model.SalFile

/**
 * The file that MainActivity received and what the screens learn of it: where it came from,
 * whether it may be written back, and after unlocking its password and decrypted text. Kept
 * across the activity's re-creation; each value is Compose state, so screens follow changes.
 */
class AppViewModel : ViewModel() {
    private val file = mutableStateOf<SalFile?>(null)
    private val uri = mutableStateOf<Uri?>(null)
    private val writable = mutableStateOf(false)
    private val password = mutableStateOf<String?>(null)
    private val content = mutableStateOf<String?>(null)
    private val error = mutableStateOf<String?>(null)

    val currentFile: SalFile? get() = file.value
    val sourceUri: Uri? get() = uri.value
    val isWritable: Boolean get() = writable.value
    val currentPassword: String? get() = password.value
    val decryptedContent: String? get() = content.value
    val errorMessage: String? get() = error.value

    fun setCurrentFile(value: SalFile?) { file.value = value }
    fun setSourceUri(value: Uri?) { uri.value = value }
    fun setWritable(value: Boolean) { writable.value = value }
    fun setCurrentPassword(value: String?) { password.value = value }
    fun setDecryptedContent(value: String?) { content.value = value }
    fun setErrorMessage(value: String?) { error.value = value }
}
