/*
 * Builds the main Compose screen: a row of top actions, a main area showing either the match panel
 * or the timer, and the dialogs drawn over them. The class keeps no state of its own. It reads the
 * constructor values and flips the caller-owned MutableState flags (relayOpen, matchOpen,
 * confirmReset, settingsOpen), and the next recomposition decides what is drawn. The press,
 * release, relay and permission handlers are built inside remember, so they are rebuilt only when
 * their keys change. The dialogs come after the Column, so they appear on top of the screen
 * content.
 */
package com.telbedex

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Holds the UI state, the view model, the callbacks and the dialog flags passed in by the caller.
 * The MutableState parameters are shared with the caller, so setting one here changes the caller's
 * state.
 */
internal class SpikeAppBoxContent(
    private val state: TimerUiState,
    private val vm: TimerViewModel,
    private val context: Context,
    private val onVoiceStart: () -> Unit,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val onVoiceStop: () -> Unit,
    private val updateAvailable: UpdateManifest?,
    private val updateMessage: String?,
    private val relayStatus: String,
    private val onRelayConnect: (String, Int, String, String) -> Unit,
    private val onRelayStop: () -> Unit,
    private val qrLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val phaseText: String,
    private val timerColor: Color,
    private val accent: Color,
    private val onButtonStart: () -> Unit,
    private val onDown: () -> Unit,
    private val onUp: () -> Unit,
    private val updateBusy: Boolean,
    private val updateStatus: String,
    private val onCheckUpdate: (Boolean) -> Unit,
    private val foreground: Boolean,
    private val relayOpen: MutableState<Boolean>,
    private val matchOpen: MutableState<Boolean>,
    private val confirmReset: MutableState<Boolean>,
    private val settingsOpen: MutableState<Boolean>,
    private val qrResultHandler: MutableState<(String) -> Unit>,
    private val permissionAsked: MutableState<Boolean>,
    private val permissionPurpose: MutableState<ActivationMode>,
    private val onReset: () -> Unit,
    private val onDismissUpdate: () -> Unit,
    private val onInstallUpdate: (UpdateConsent) -> Unit,
    private val onDismissUpdateMessage: () -> Unit,
) {
    // Being an operator, an instance can be called like a function inside a BoxWithConstraints
    // content block. The scope is used only to read the available width and height.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // A square box counts as portrait because the comparison is strict. For example, 800×400
        // dp is landscape and gets 18 dp padding, while 400×800 dp gets 22 dp.
        val landscape = scope.maxWidth > scope.maxHeight
        val pad = if (landscape) 18.dp else 22.dp
        Column(
            Modifier.fillMaxSize().padding(pad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Calls onCheckUpdate with true. The button is disabled while updateBusy is set, so
            // taps cannot start a second check while one is running. Screen readers announce
            // updateStatus as the button's description.
            IconButton(
                onClick = { onCheckUpdate(true) },
                modifier = Modifier.size(40.dp).semantics { contentDescription = updateStatus },
                enabled = !updateBusy,
            ) {
                // The infinite transition always runs, at 850 ms per turn while busy and 2500 ms
                // otherwise. The angle is applied only while busy, so the idle arrow stays
                // unrotated.
                val speed = rememberInfiniteTransition(label = "UPDATE_ICON_SPEED")
                val angle = speed.animateFloat(initialValue = 0f, targetValue = 360f,
                    animationSpec = infiniteRepeatable(tween(if (updateBusy) 850 else 2500, easing = LinearEasing), RepeatMode.Restart),
                    label = "UPDATE_ICON_ANGLE")
                Text(if (updateBusy) "\u27F3" else "\u2191", color = Yellow, fontSize = 24.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.graphicsLayer { rotationZ = if (updateBusy) angle.value else 0f })
            }
            // The label says "Relay connected" only when relayStatus equals
            // MainActivity.RELAY_CONNECTED. Any other status shows plain "Relay".
            TextButton(onClick = { relayOpen.value = true }) {
                Text(
                    if (relayStatus == MainActivity.RELAY_CONNECTED) "Relay connected" else "Relay",
                    color = Green,
                    style = LocalTextStyle.current.copy(fontSize = 14.sp, fontWeight = FontWeight.Black, shadow = Shadow(Color.Black, Offset(2f, 3f), 3f)),
                )
            }
            // Flips the match panel on or off. In VOICE activation mode it also calls onVoiceStop,
            // whether the panel is opening or closing.
            TextButton(onClick = {
                matchOpen.value = !matchOpen.value
                if (state.settings.activationMode == ActivationMode.VOICE) onVoiceStop()
            }) {
                Text(
                    "Match",
                    color = if (matchOpen.value) Green else Yellow,
                    style = LocalTextStyle.current.copy(fontSize = 14.sp, fontWeight = FontWeight.Black, shadow = Shadow(Color.Black, Offset(2f, 3f), 3f)),
                )
            }
            if (state.settings.activationMode == ActivationMode.VOICE) {
                // "LISTENING" needs both voiceListening and foreground, but the colour checks
                // voiceListening alone. So the row shows a green "VOICE OFF" while listening in
                // the background.
                Text(if (state.voiceListening && foreground) "\u25CF LISTENING" else "VOICE OFF", color = if (state.voiceListening) Green else Yellow, fontSize = 12.sp)
                TextButton(onClick = onVoiceStop) { Text("STOP", color = Yellow, fontSize = 12.sp) }
            }
            // Closes settings while opening the reset confirmation, so the two dialogs are not
            // open at once.
            TextButton(onClick = { confirmReset.value = true; settingsOpen.value = false }) {
                Text(
                    "RESET",
                    style = LocalTextStyle.current.copy(color = Yellow.copy(alpha = .82f), fontSize = 11.sp, fontWeight = FontWeight.Black,
                        shadow = Shadow(Color.Black, Offset(2f, 3f), 3f)),
                )
            }
            // In VOICE mode, listening is stopped before the settings dialog opens.
            TextButton(onClick = {
                if (state.settings.activationMode == ActivationMode.VOICE) onVoiceStop()
                settingsOpen.value = true
            }) {
                Text(
                    "SETTINGS",
                    style =
                        LocalTextStyle.current.copy(
                            color = Yellow,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Black,
                            textDecoration = TextDecoration.Underline,
                            shadow = Shadow(Color.Black, Offset(2f, 3f), 3f),
                        ),
                )
            }
            }
            if (relayOpen.value) {
                // With no keys, remember returns the same close lambda on every recomposition
                // while the dialog stays open.
                val close = remember { { relayOpen.value = false } }
                // Rebuilt only when context, cameraPermission or qrLauncher changes.
                // qrResultHandler is passed as the MutableState itself, not as its current value.
                val connect = remember(context, cameraPermission, qrLauncher) {
                    RelayConnectHandler(context, cameraPermission, qrResultHandler, qrLauncher)
                }
                RelayPairDialog(relayStatus, onRelayConnect, onRelayStop, close, connect)
            }
            // The match panel takes all remaining height (weight 1f) and replaces the timer
            // entirely. Landscape then splits the row 1.2 to 0.8, which is 60% timer and 40% voice
            // command list.
            if (matchOpen.value) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { MatchPanel(state, vm) }
            else if (landscape) {
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // state is a key, so each new TimerUiState instance builds a fresh press
                    // handler. permissionAsked is not a key; it is passed as shared state.
                    val onPress = remember(state, onButtonStart, context, onDown, permission, vm) {
                        TimerPressHandler(state, onButtonStart, context, onDown, permission, vm, permissionAsked)
                    }
                    val onRelease = remember(state, onUp) { TimerReleaseHandler(state, onUp) }
                    // The Boolean argument is true here and false in the portrait branch.
                    TimerPane(state, phaseText, timerColor, accent, true, Modifier.weight(1.2f).fillMaxHeight(), onPress, onRelease)
                    VoiceCommandsPanel(state.settings.aliases, Modifier.weight(0.8f).fillMaxHeight())
                }
            } else {
                // This is the same handler setup as the landscape branch. Only one branch is
                // composed at a time, so only one pair of handlers is active.
                val onPress = remember(state, onButtonStart, context, onDown, permission, vm) {
                    TimerPressHandler(state, onButtonStart, context, onDown, permission, vm, permissionAsked)
                }
                val onRelease = remember(state, onUp) { TimerReleaseHandler(state, onUp) }
                TimerPane(state, phaseText, timerColor, accent, false, Modifier.weight(1f).fillMaxWidth(), onPress, onRelease)
            }
        }
        // Outside the Column, so the settings dialog overlays whichever main area is showing.
        if (settingsOpen.value) {
            val close = remember { { settingsOpen.value = false } }
            // VoicePermissionHandler gets the permissionPurpose state along with the voice-start
            // callback and permission launcher. SettingsDialog receives it as its save action,
            // next to vm::saveSettings.
            val save = remember(context, onVoiceStart, permission) {
                VoicePermissionHandler(context, onVoiceStart, permission, permissionPurpose)
            }
            SettingsDialog(state.settings, close, vm::saveSettings, save, onVoiceStop, state.voiceListening)
        }
        // Confirming calls onReset before clearing the flag. Tapping outside or Cancel only clears
        // confirmReset.
        if (confirmReset.value) AlertDialog(onDismissRequest = { confirmReset.value = false }, confirmButton = {
            Button(onClick = { onReset(); confirmReset.value = false }, colors = ButtonDefaults.buttonColors(Red, contentColor = Color.White)) { Text("Reset") } },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Cancel") } },
            title = { Text("Reset timer?") }, text = { Text("This stops the current timer.") }, containerColor = Panel)
        // This dialog is driven by the view model's matchConfirmation rather than a local flag, so
        // it shows whenever that value is not NONE. The body says "Delete this match?" only for
        // RESET_MATCH and uses the generic change message for every other value.
        if (state.matchConfirmation != MatchConfirmation.NONE) {
            // Keyed on vm, so the dismiss lambda stays the same instance across recompositions.
            // Tapping outside and Cancel both answer confirmMatchAction(false).
            val dismissMatchConfirmation = remember(vm) { { vm.confirmMatchAction(false) } }
            AlertDialog(onDismissRequest = dismissMatchConfirmation,
            confirmButton = { Button(onClick = { vm.confirmMatchAction(true) },
                colors = ButtonDefaults.buttonColors(Red, contentColor = Color.White)) { Text("Confirm") } },
            dismissButton = { TextButton(onClick = { vm.confirmMatchAction(false) }) { Text("Cancel") } },
            title = { Text("Are you sure?") },
            text = { Text(if (state.matchConfirmation == MatchConfirmation.RESET_MATCH) "Delete this match?" else "Apply this change to the match?") },
            containerColor = Panel)
        }
        // Shown while updateAvailable is non-null. Tapping outside calls onDismissUpdate, while
        // "Later" goes through onInstallUpdate with UpdateConsent.DEFERRED.
        updateAvailable?.let { update ->
            AlertDialog(
                onDismissRequest = onDismissUpdate,
                confirmButton = {
                    Button(onClick = { onInstallUpdate(UpdateConsent.CONFIRMED) },
                        colors = ButtonDefaults.buttonColors(Yellow, contentColor = Dark)) { Text("Install", fontWeight = FontWeight.Black) }
                },
                dismissButton = { TextButton(onClick = { onInstallUpdate(UpdateConsent.DEFERRED) }) { Text("Later") } },
                title = { Text("Update available") },
                text = {
                    Text("${update.version}\n\nManual source verification: sha256:${update.android.sha256.take(8)}. " +
                        "Android will show its standard installer; never install as Unknown or a test build.")
                },
                containerColor = Panel,
            )
        }
        // Shown whenever updateMessage is non-null, and it is composed after the update dialog.
        // Both the outside tap and OK call onDismissUpdateMessage; there is no cancel button.
        if (updateMessage != null) AlertDialog(onDismissRequest = onDismissUpdateMessage,
            confirmButton = { TextButton(onClick = onDismissUpdateMessage) { Text("OK") } },
            dismissButton = null, title = { Text("Update") }, text = { Text(updateMessage) }, containerColor = Panel)
    }
}
