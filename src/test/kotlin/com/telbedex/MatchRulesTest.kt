/*
 * Unit tests for the pure match rules and the saved-match codec. They check that a transition from
 * the wrong state returns the same instance, and that round 24 finishes the match only when
 * overtime is off. They also check that decoding keeps valid entries, replaces bad fields with
 * defaults, and falls back to an empty SavedMatch on JSON it cannot read.
 */
package com.telbedex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MatchRulesTest {
    @Test
    fun transitionsFromTheWrongStateAreRefusedAndRound24EndsTheMatchWithoutOvertime() {
        val ready = MatchLogic.newMatch(TeamSide.ATTACK, 24, false)
        // assertSame, not equals: a refused transition must hand back the very same object, so
        // callers can detect a refusal by identity.
        assertSame(ready, MatchLogic.startSpike(ready))
        assertSame(ready, MatchLogic.record(ready, RoundOutcome.WIN))
        val active = MatchLogic.startRound(ready)
        assertSame(active, MatchLogic.startRound(active))
        val awaiting = MatchLogic.spikeFinished(MatchLogic.startSpike(active))
        val done = MatchLogic.record(awaiting, RoundOutcome.WIN)
        // The match was created with starting round 24, so the first recorded win lands on round
        // 24 and, without overtime, completes the match.
        assertEquals(RoundState.COMPLETE, done.roundState)
        // The same win with overtime on, or on round 14, returns to READY for the next round
        // instead of ending the match.
        assertEquals(RoundState.READY, MatchLogic.record(awaiting.copy(overtimeEnabled = true), RoundOutcome.WIN).roundState)
        assertEquals(RoundState.READY, MatchLogic.record(awaiting.copy(currentRound = 14), RoundOutcome.WIN).roundState)
        // A starting round of 30 is clamped down to 24.
        assertEquals(24, MatchLogic.newMatch(TeamSide.ATTACK, 30, false).startingRound)
    }

    @Test
    fun decodingDropsBadEntriesOneByOneAndFallsBackOnBrokenJson() {
        // The input mixes valid and invalid data: side and round state hold unknown names,
        // startingRound is 40, and the results include round 0, an outcome of DRAW, a second entry
        // for round 1 and an entry with no side or outcome.
        val raw = """{"enabled":true,"side":"NOPE","startingRound":40,"roundState":"ODD","results":[
            {"round":1,"side":"ATTACK","outcome":"WIN"},{"round":0,"side":"ATTACK","outcome":"WIN"},
            {"round":2,"side":"ATTACK","outcome":"DRAW"},{"round":1,"side":"DEFENSE","outcome":"LOSS"},{"round":3}]}"""
        val saved = MatchCodec.decode(raw)
        // Only the first round-1 result survives, so invalid entries are dropped one by one and a
        // duplicate round does not replace an earlier entry.
        assertEquals(listOf(RoundResult(1, TeamSide.ATTACK, RoundOutcome.WIN)), saved.state.results)
        assertEquals(TeamSide.ATTACK, saved.state.side)
        assertEquals(24, saved.state.startingRound)
        assertEquals(24, saved.state.currentRound)
        assertEquals(RoundState.READY, saved.state.roundState)
        // Malformed JSON decodes to the default SavedMatch rather than throwing.
        assertEquals(SavedMatch(), MatchCodec.decode("{broken"))
        // Encoding the cleaned result and decoding it again gives an equal value.
        assertEquals(saved, MatchCodec.decode(MatchCodec.encode(saved)))
    }
}
