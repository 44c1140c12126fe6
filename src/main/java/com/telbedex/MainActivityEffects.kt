package com.telbedex

import android.media.ToneGenerator
import android.os.VibrationEffect
import androidx.compose.runtime.State

/** Loads the model for the settings' language and reports it as the voice status. */
internal fun syncLanguage(activity: MainActivity, vm: TimerViewModel, uiState: State<TimerUiState>) {
    val language = uiState.value.settings.language
    vm.setVoiceStatus("Загружаю локальную модель ($language)…")
    activity.voiceEngine.load(language) { result ->
        vm.setVoiceStatus(result.fold({ "Модель $language готова" }, { "Модель $language не загружена: ${it.message}" }))
    }
}

/** Leaving VOICE ends its continuous capture; the relay's capture keeps its own lifecycle. */
internal fun watchActivationMode(activity: MainActivity, uiState: State<TimerUiState>) {
    val state = uiState.value
    if (state.settings.activationMode != ActivationMode.VOICE && state.voiceListening && !activity.relayEnabled) {
        activity.stopVoiceListening()
    }
}

/** VOICE mode listens whenever the app is in the foreground and the model is ready. */
internal fun watchVoiceState(activity: MainActivity, uiState: State<TimerUiState>) {
    val state = uiState.value
    if (state.settings.activationMode == ActivationMode.VOICE && activity.foregroundActive && !state.voiceListening &&
        !activity.relayEnabled && activity.voiceEngine.ready(state.settings.language)
    ) activity.startVoiceListening()
}

/** Changed aliases restart a running voice capture with the new phrases. */
internal fun watchAliases(activity: MainActivity, uiState: State<TimerUiState>) {
    val state = uiState.value
    if (state.settings.activationMode == ActivationMode.VOICE && state.voiceListening && !activity.relayEnabled) {
        activity.stopVoiceListening()
        activity.startVoiceListening()
    }
}

/** The explosion sounds and vibrates as the settings allow. */
internal fun watchPhase(activity: MainActivity, uiState: State<TimerUiState>) {
    val state = uiState.value
    if (state.phase != Phase.EXPLOSION) return
    if (state.settings.sound) activity.tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500)
    if (state.settings.vibration) activity.vibrator?.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE))
}
