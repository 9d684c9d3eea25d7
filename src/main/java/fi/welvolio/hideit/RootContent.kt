package fi.welvolio.hideit

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import fi.welvolio.hideit.shared.model.SalFile
import fi.welvolio.hideit.ui.HideItNavGraph
import unnamed.NoFileScreen

/**
 * MainActivity's content. With a file, the screens from the lock screen on; with none, a prompt
 * whose button opens the system document picker and hands the picked file on as a VIEW intent.
 */
fun rootContent(pending: SalFile?, activity: MainActivity, app: HideItApp): @Composable () -> Unit = {
    MaterialTheme {
        Surface {
            if (pending != null) {
                // Keyed by the document, so the screens restored after a re-creation are those of
                // the same file; another file starts again from its lock screen.
                key(pending.documentPath) {
                    HideItNavGraph(
                        appViewModel = activity.getState(),
                        passwordRepository = app.repository,
                        decryptor = app.salDecryptor,
                        sal2Decryptor = app.sal2Decryptor,
                        appPreferences = app.preferences,
                        onExit = { activity.finish() },
                    )
                }
            } else {
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    val uri = result.data?.data
                    if (result.resultCode == Activity.RESULT_OK && uri != null) {
                        activity.onNewIntent(Intent(Intent.ACTION_VIEW, uri))
                    }
                }
                NoFileScreen {
                    picker.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"))
                }
            }
        }
    }
}
