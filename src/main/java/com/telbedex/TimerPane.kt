/*
 * Draws the countdown with its phase text, and decides per activation mode what pressing and
 * releasing it does. TimerPane turns one touch into onPress on the way down and onRelease when the
 * finger lifts or the gesture is cancelled. TimerPressHandler and TimerReleaseHandler are plain ()
 * -> Unit objects that fit those two slots. In PTT mode the press either asks for the microphone
 * or begins capture, and the release ends it. BUTTON acts on the press alone, and VOICE ignores
 * both.
 */
package com.telbedex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * The big countdown and its phase text. A press runs onPress, its release onRelease; the handlers
 * are read through updated state, so a recomposition during a hold does not drop the release.
 */
@Composable
fun TimerPane(
    state: TimerUiState,
    phaseText: String,
    timerColor: Color,
    accent: Color,
    landscape: Boolean,
    modifier: Modifier,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    val press by rememberUpdatedState(onPress)
    val release by rememberUpdatedState(onRelease)
    // Font size in sp is the base size times the orientation factor: large digits in landscape
    // give 180 × 0.75 = 135, and normal digits in portrait stay at 120.
    val digits = (if (state.settings.largeDigits) 180 else 120) * (if (landscape) 0.75f else 1f)
    // The key Unit installs the gesture detector once and never restarts it, so it must call press
    // and release through the updated-state delegates above to reach the newest lambdas.
    Column(
        modifier.pointerInput(Unit) { detectTapGestures(onPress = { press(); tryAwaitRelease(); release() }) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("${state.seconds}", color = timerColor, fontSize = digits.sp, fontWeight = FontWeight.Black)
        Text(phaseText, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** Press by mode: PTT asks once for the microphone when it is missing, else starts capture. */
class TimerPressHandler(
    private val state: TimerUiState,
    private val onButtonStart: () -> Unit,
    private val context: Context,
    private val onDown: () -> Unit,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: TimerViewModel,
    private val permissionAsked: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads the mode at the moment of the press, so a settings change takes effect on the next
     * touch without rebuilding the handler.
     */
    override fun invoke() {
        when (state.settings.activationMode) {
            ActivationMode.PTT -> {
                val missing = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                // The flag turns true before the launch and is never reset here, so the system
                // prompt appears at most once per state holder. Later presses without the
                // permission fall through to onDown, which then has to deal with the missing
                // microphone.
                if (missing && !permissionAsked.value) {
                    permissionAsked.value = true
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                } else onDown()
            }
            ActivationMode.BUTTON -> onButtonStart()
            // In voice mode, pressing the countdown does nothing.
            ActivationMode.VOICE -> Unit
        }
    }
}

/** Release ends the PTT capture. */
class TimerReleaseHandler(private val state: TimerUiState, private val onUp: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Only PTT needs a release, because BUTTON already acted on the press and VOICE ignored
        // it.
        if (state.settings.activationMode == ActivationMode.PTT) onUp()
    }
}
