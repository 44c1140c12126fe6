/*
 * Holds timer settings with defaults; the 43-second duration lies inside the 30–60 range that
 * TimerLogic.deadline clamps to.
 */
package com.telbedex

data class TimerSettings(
    val duration: Int = 43,
    val phrase: String = "тик",
    val language: String = "ru",
    val sound: Boolean = true,
    val vibration: Boolean = true,
    val scheme: String = "standard",
    val largeDigits: Boolean = true,
    val activationMode: ActivationMode = ActivationMode.PTT,
    val aliases: Map<String, List<String>> = VoiceAliases.defaults()
)
