/*
 * Pure transitions over MatchState: a round goes READY, ROUND_ACTIVE, SPIKE_TIMER (cancelSpike
 * returns it to ROUND_ACTIVE), AWAITING_RESULT, then record stores the outcome and advances the
 * round. Each transition returns the state unchanged when called from the wrong state.
 */
package com.telbedex

object MatchLogic {
    fun startRound(state: MatchState) = if (state.roundState == RoundState.READY) state.copy(roundState = RoundState.ROUND_ACTIVE) else state
    fun startSpike(state: MatchState) = if (state.roundState == RoundState.ROUND_ACTIVE) state.copy(roundState = RoundState.SPIKE_TIMER) else state
    fun spikeFinished(state: MatchState) = if (state.roundState == RoundState.SPIKE_TIMER) state.copy(roundState = RoundState.AWAITING_RESULT) else state
    fun cancelSpike(state: MatchState) = if (state.roundState == RoundState.SPIKE_TIMER) state.copy(roundState = RoundState.ROUND_ACTIVE) else state

    fun record(state: MatchState, outcome: RoundOutcome): MatchState {
        // A round already present in results is never recorded twice, even while AWAITING_RESULT.
        if (state.roundState != RoundState.AWAITING_RESULT || state.results.any { it.round == state.currentRound }) return state
        val next = state.results + RoundResult(state.currentRound, state.side, outcome)
        val round = state.currentRound + 1
        // Without overtime, recording round 24 moves currentRound to 25, which gives COMPLETE.
        // With overtime, play keeps going.
        val finished = round > 24 && !state.overtimeEnabled
        return state.copy(currentRound = round, roundState = if (finished) RoundState.COMPLETE else RoundState.READY, results = next)
    }

    fun newMatch(side: TeamSide, startingRound: Int, overtimeEnabled: Boolean, pistolRoundLabel: Boolean = false): MatchState {
        // The starting round is clamped, so 0 becomes 1 and 30 becomes 24, and currentRound begins
        // there.
        val round = startingRound.coerceIn(1, 24)
        return MatchState(side, round, overtimeEnabled, pistolRoundLabel, round)
    }

    /**
     * Side, startingRound and both flags are kept; only progress and results are cleared.
     */
    fun reset(state: MatchState) = state.copy(currentRound = state.startingRound, roundState = RoundState.READY, results = emptyList())
}
