/*
 * Shows the about page: a top bar whose back arrow calls onBack, and a body that gets the
 * installed version name and the scaffold's padding so it sits clear of the bar.
 */
package fi.welvolio.hideit.ui.about

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import unnamed.ContentLambda

/** The app's name, logo and version name. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The app reads its own package info; versionName may be null, and then an empty string is
    // passed on instead.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("About") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        ContentLambda(version, 0)(padding)
    }
}
