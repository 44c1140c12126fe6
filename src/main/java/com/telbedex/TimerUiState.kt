/*
 * Immutable snapshot of the timer screen's state; because every field is a val, any change needs a
 * new instance.
 */
package com.telbedex

/**
 * By default the timer is idle, seconds equals duration, voice is not listening and matching is
 * off.
 */
data class TimerUiState(
    val phase: Phase = Phase.IDLE,
    val seconds: Int = 43,
    val duration: Int = 43,
    val settings: TimerSettings = TimerSettings(),
    val notice: String? = null,
    val voiceStatus: String = "Загружаю локальную модель…",
    val voiceListening: Boolean = false,
    val lastText: String? = null,
    val match: MatchState = MatchState(),
    val matchEnabled: Boolean = false,
    val matchConfirmation: MatchConfirmation = MatchConfirmation.NONE,
)
