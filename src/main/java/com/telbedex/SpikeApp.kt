/*
 * Builds the top-level screen: derives the phase caption, timer colour and accent from
 * TimerUiState, creates the permission and QR scanner launchers, and passes them with every
 * callback into SpikeAppBoxContent. The launchers share state through remembered holders:
 * qrResultHandler carries the caller's scan callback to the scanner's result, and
 * permissionPurpose tells the microphone result whether to start voice capture. A column gives the
 * content all the height that the notice strip leaves.
 */
package com.telbedex

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract

/**
 * Owns the dialog flags and the launchers that SpikeAppBoxContent takes, and draws it on the dark
 * background with the notice line in its own strip below it.
 */
@Composable
fun SpikeApp(
    state: TimerUiState,
    vm: TimerViewModel,
    onMicDown: () -> Unit,
    onMicUp: () -> Unit,
    onCancel: () -> Unit,
    onVoiceToggle: () -> Unit,
    onStopPtt: () -> Unit,
    onStartVoice: () -> Unit,
    foregroundActive: Boolean,
    relayStatus: String,
    onRelayConnect: (String, Int, String, String) -> Unit,
    onRelayStop: () -> Unit,
    updateStatus: String,
    updateBusy: Boolean,
    updateAvailable: UpdateManifest?,
    onUpdateCheck: (Boolean) -> Unit,
    onUpdateConsent: (UpdateConsent) -> Unit,
    onUpdateDecline: () -> Unit,
    updateDialogMessage: String?,
    onUpdateMessageDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Plain remember keeps these dialog flags only while this composition lives; activity
    // recreation resets them to closed.
    val relayOpen = remember { mutableStateOf(false) }
    val matchOpen = remember { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    // Starts as a no-op. Whoever opens the scanner stores its callback here first, and the
    // scanner's result calls whatever was stored last.
    val qrResultHandler = remember { mutableStateOf<(String) -> Unit>({}) }
    val permissionAsked = remember { mutableStateOf(false) }
    // PTT by default; only a request marked VOICE starts listening once granted.
    val permissionPurpose = remember { mutableStateOf(ActivationMode.PTT) }
    // Choosing VOICE clears an earlier STOP before listening starts.
    val startVoice = { onVoiceToggle(); onStartVoice() }
    // After any answer the purpose goes back to PTT, so a later grant for another reason does not
    // start voice capture.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && permissionPurpose.value == ActivationMode.VOICE) startVoice()
        permissionPurpose.value = ActivationMode.PTT
    }
    // A cancelled scan has no contents and calls nothing.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { qrResultHandler.value(it) }
    }
    // When the camera is granted, the scanner opens with the same options as a direct launch; a
    // refusal opens nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) qrLauncher.launch(RelayConnectHandler.scanOptions())
    }
    val phaseText = when (state.phase) {
        // When idle, the caption follows the activation mode, and PTT names the phrase to say.
        Phase.IDLE -> when (state.settings.activationMode) {
            ActivationMode.PTT -> "HOLD AND SAY \"${state.settings.phrase}\""
            ActivationMode.BUTTON -> "TAP TO START"
            ActivationMode.VOICE -> "SAY A COMMAND"
        }
        Phase.LISTENING -> "LISTENING…"
        Phase.RECOGNIZING -> "RECOGNIZING…"
        Phase.RUNNING -> "SPIKE PLANTED"
        Phase.EXPLOSION -> "EXPLOSION"
    }
    val timerColor = when (TimerLogic.color(state.seconds)) {
        TimerColor.GREEN -> Green
        TimerColor.YELLOW -> Yellow
        TimerColor.RED -> Red
    }
    // Explosion overrides everything with red, the listening phases use yellow, and every other
    // phase takes the timer's colour.
    val accent = when (state.phase) {
        Phase.EXPLOSION -> Red
        Phase.LISTENING, Phase.RECOGNIZING -> Yellow
        else -> timerColor
    }
    MaterialTheme(colorScheme = darkColorScheme()) { Column(Modifier.fillMaxSize().background(Dark)) {
        // weight(1f) gives the content the height left after the notice text is measured.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // SpikeAppBoxContent returns a block that is called at once with this
            // BoxWithConstraints scope.
            SpikeAppBoxContent(
                state = state, vm = vm, context = context, onVoiceStart = startVoice, permission = permission,
                onVoiceStop = onStopPtt, updateAvailable = updateAvailable, updateMessage = updateDialogMessage,
                relayStatus = relayStatus, onRelayConnect = onRelayConnect, onRelayStop = onRelayStop,
                qrLauncher = qrLauncher, cameraPermission = cameraPermission, phaseText = phaseText,
                timerColor = timerColor, accent = accent, onButtonStart = vm::startFromButton, onDown = onMicDown,
                onUp = onMicUp, updateBusy = updateBusy, updateStatus = updateStatus, onCheckUpdate = onUpdateCheck,
                foreground = foregroundActive, relayOpen = relayOpen, matchOpen = matchOpen, confirmReset = confirmReset,
                settingsOpen = settingsOpen, qrResultHandler = qrResultHandler, permissionAsked = permissionAsked,
                permissionPurpose = permissionPurpose, onReset = onCancel, onDismissUpdate = onUpdateDecline,
                onInstallUpdate = onUpdateConsent, onDismissUpdateMessage = onUpdateMessageDismiss,
            )(this)
        }
        // A notice replaces the status line and turns yellow; without one, the voice and update
        // statuses show in grey, joined by a middle dot.
        Text(
            state.notice ?: "${state.voiceStatus} · $updateStatus",
            color = if (state.notice != null) Yellow else Color.LightGray,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(12.dp),
        )
    } }
}
