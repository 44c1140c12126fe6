/*
 * Immutable snapshot of a match, holding its side, settings, progress and recorded results; wins
 * and losses are recounted from results on every access.
 */
package com.telbedex

data class MatchState(
    val side: TeamSide = TeamSide.ATTACK,
    val startingRound: Int = 1,
    val overtimeEnabled: Boolean = false,
    val pistolRoundLabel: Boolean = false,
    val currentRound: Int = 1,
    val roundState: RoundState = RoundState.READY,
    val results: List<RoundResult> = emptyList()
) {
    val wins: Int get() = results.count { it.outcome == RoundOutcome.WIN }
    val losses: Int get() = results.count { it.outcome == RoundOutcome.LOSS }
}
