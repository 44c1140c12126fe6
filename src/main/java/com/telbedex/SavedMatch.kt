/*
 * Pairs a match state with an enabled flag, defaulting to off and a default MatchState.
 */
package com.telbedex

data class SavedMatch(
    val enabled: Boolean = false,
    val state: MatchState = MatchState(),
)
