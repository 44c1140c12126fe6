/*
 * Shows the relay status and four editable fields for host, port, code and fingerprint, which Scan
 * QR can fill all at once from a parsed payload. Connect hands the fields to onRelayConnect
 * without closing the dialog. The port is trimmed and parsed at that point, so " 8080 " gives 8080
 * and anything that is not a number gives 0. STOP and Close only call their callbacks.
 */
package com.telbedex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Pairing with the PC companion: its four fields typed in or filled from its QR code. */
@Composable
fun RelayPairDialog(
    relayStatus: String,
    onRelayConnect: (String, Int, String, String) -> Unit,
    onRelayStop: () -> Unit,
    close: () -> Unit,
    connect: ((String) -> Unit) -> Unit,
) {
    // rememberSaveable keeps the typed values across activity recreation, such as a rotation,
    // while the dialog is shown.
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var fingerprint by rememberSaveable { mutableStateOf("") }
    // Null hides the error line; a failed QR parse sets it and a successful one clears it.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = close,
        containerColor = Panel,
        title = { Text("Relay", color = Color.White) },
        text = {
            Column {
                Text(relayStatus, color = Green)
                error?.let { Text(it, color = Red) }
                OutlinedTextField(host, { host = it }, label = { Text("Host") }, singleLine = true)
                OutlinedTextField(port, { port = it }, label = { Text("Port") }, singleLine = true)
                OutlinedTextField(code, { code = it }, label = { Text("Code") }, singleLine = true)
                OutlinedTextField(fingerprint, { fingerprint = it }, label = { Text("Fingerprint") }, singleLine = true)
                Row {
                    // connect opens the scanner and later calls this block with the raw text.
                    // Parse errors are caught, so a bad code shows its message, or a fallback
                    // text, instead of throwing, and the fields stay unchanged.
                    TextButton(onClick = {
                        connect { raw ->
                            runCatching { RelayQrPayload.parse(raw) }
                                .onSuccess {
                                    // The port is stored back as text, since the field edits
                                    // strings.
                                    host = it.host; port = it.port.toString(); code = it.code
                                    fingerprint = it.fingerprint; error = null
                                }
                                .onFailure { error = it.message ?: "QR payload is invalid" }
                        }
                    }) { Text("Scan QR", color = Yellow) }
                    TextButton(onClick = onRelayStop) { Text("STOP", color = Yellow) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onRelayConnect(host, port.trim().toIntOrNull() ?: 0, code, fingerprint) },
                colors = ButtonDefaults.buttonColors(Yellow, contentColor = Dark),
            ) { Text("Connect") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Close", color = Color.White) } },
    )
}
