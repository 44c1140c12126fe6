/*
 * Reacts to a saved activation mode. Only VOICE does anything: if the microphone is already
 * granted it starts listening at once, and otherwise it records VOICE as the reason for the
 * request and opens the system permission prompt.
 */
package com.telbedex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/** Runs after settings are saved: choosing VOICE starts listening, asking for the microphone first. */
class VoicePermissionHandler(
    private val context: Context,
    private val onVoiceStart: () -> Unit,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionPurpose: MutableState<ActivationMode>,
) : (ActivationMode) -> Unit {
    override fun invoke(mode: ActivationMode) {
        // Any mode other than VOICE returns here, so saving PTT or BUTTON never triggers a prompt
        // from this handler.
        if (mode != ActivationMode.VOICE) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            onVoiceStart()
        } else {
            // Set before the launch, so that by the time the launcher's result arrives, the shared
            // state already says the request was made for voice.
            permissionPurpose.value = ActivationMode.VOICE
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
