/*
 * Pure countdown helpers for phrase matching, color bands, rounded-up remaining seconds and
 * clamped deadlines.
 */
package com.telbedex

import java.util.Locale

object TimerLogic {
    fun matches(text: String?, phrase: String): Boolean {
        if (text.isNullOrBlank() || phrase.isBlank()) return false
        val normalizedPhrase = normalize(phrase)
        // Case and every non-letter, non-digit character are dropped, so "Go, go!" contains
        // "gogo".
        return normalizedPhrase.isNotEmpty() && normalize(text).contains(normalizedPhrase)
    }

    private fun normalize(value: String): String =
        value.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]"), "")

    fun color(seconds: Int): TimerColor = when {
        seconds >= 16 -> TimerColor.GREEN
        seconds >= 6 -> TimerColor.YELLOW
        else -> TimerColor.RED
    }

    // Whole seconds left, rounded up.
    fun remaining(deadlineElapsedMs: Long, nowElapsedMs: Long): Int {
        val ms = (deadlineElapsedMs - nowElapsedMs).coerceAtLeast(0)
        // For example, 1001 ms gives 2, 1000 ms gives 1, and past deadlines give 0.
        return if (ms == 0L) 0 else (((ms - 1) / 1_000L) + 1).toInt()
    }

    fun deadline(nowElapsedMs: Long, durationSeconds: Int): Long =
        nowElapsedMs + durationSeconds.coerceIn(30, 60) * 1_000L
}
