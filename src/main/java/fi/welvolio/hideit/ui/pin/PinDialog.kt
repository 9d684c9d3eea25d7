/*
 * Runs a PIN keypad as a small state machine: step chooses the title and what OK does, pin holds
 * the digits typed so far, newPin keeps the first entry of a new PIN until it is confirmed, and
 * error shows the last failure. Checks and stores go through PasswordRepository in coroutines, and
 * onSuccess is called only after a check or a store has gone through.
 */
package fi.welvolio.hideit.ui.pin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.shared.storage.PasswordRepository
import kotlinx.coroutines.launch
import unnamed.ContentLambda

/**
 * Current asks for the stored PIN, New for the first entry of a new one, Confirm for the second
 * entry.
 */
private enum class PinStep { Current, New, Confirm }

/**
 * A digit keypad. [PinMode.Verify] checks the stored PIN; [PinMode.VerifyOld] checks it and then
 * goes on to a new one; [PinMode.SetNew] takes a new PIN twice and stores it. A wrong or unmatched
 * PIN shows an error and the dialog stays.
 */
@Composable
fun PinDialog(
    repository: PasswordRepository,
    mode: PinMode,
    onSuccess: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // SetNew skips the check of a stored PIN; Verify and VerifyOld start at Current.
    var step by remember { mutableStateOf(if (mode == PinMode.SetNew) PinStep.New else PinStep.Current) }
    var pin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        val entered = pin
        // The entry is copied, then the pad cleared before the step runs, so each step starts
        // empty and a wrong PIN must be typed again from nothing.
        pin = ""
        when (step) {
            PinStep.Current -> scope.launch {
                when {
                    // A wrong PIN keeps the step at Current. A right one ends Verify; VerifyOld
                    // goes on to New, so changing a PIN takes three entries.
                    !repository.checkPin(entered) -> error = "Wrong PIN"
                    mode == PinMode.Verify -> onSuccess()
                    else -> { error = null; step = PinStep.New }
                }
            }
            PinStep.New -> { newPin = entered; error = null; step = PinStep.Confirm }
            // Example: New gets 1234 and Confirm gets 4321, so the error shows and the user starts
            // again at New; a match stores the PIN first and only then calls onSuccess.
            PinStep.Confirm -> if (entered == newPin) {
                scope.launch { repository.setPin(entered); onSuccess() }
            } else {
                error = "PINs do not match"
                step = PinStep.New
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (step) {
                    PinStep.Current -> if (mode == PinMode.Verify) "Enter PIN" else "Enter current PIN"
                    PinStep.New -> "Enter new PIN"
                    PinStep.Confirm -> "Confirm new PIN"
                }
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One dot per digit; a blank space keeps the line's height while nothing is typed.
                Text("●".repeat(pin.length).ifEmpty { " " }, style = MaterialTheme.typography.headlineSmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Del", "0", "OK")).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // OK is disabled while the pad is empty, so submit never sees an empty
                        // PIN; Del on an empty pad leaves it empty.
                        row.forEach { key ->
                            OutlinedButton(
                                onClick = {
                                    when (key) {
                                        "Del" -> pin = pin.dropLast(1)
                                        "OK" -> submit()
                                        else -> pin += key
                                    }
                                },
                                enabled = key != "OK" || pin.isNotEmpty(),
                                modifier = Modifier.weight(1f),
                            ) { ContentLambda(key, 1)(this) }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
