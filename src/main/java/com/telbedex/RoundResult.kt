/*
 * Records which side got which outcome in a numbered round.
 */
package com.telbedex

data class RoundResult(
    val round: Int,
    val side: TeamSide,
    val outcome: RoundOutcome,
)
