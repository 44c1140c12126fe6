/*
 * Robolectric UI tests for match mode driven through SpikeHost taps. One plays a full round and
 * checks that the score and history survive an activity restart. The other checks that cancelling
 * a reset keeps history, and that the pistol label applies only to a round that has not yet been
 * touched.
 */
package com.telbedex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchTest {
    @Test
    fun aPlayedRoundIsScoredAndSurvivesARestart() {
        // The sequence is: choose DEFENSE, start the match, start the round, plant, finish the
        // spike and record a WIN.
        val host = SpikeHost().start().tap("Match").tap("DEFENSE").tap("Start match")
            .tap("Start round").tap("Spike").tap("Finish").tap("WIN")
        host.restart().tap("Match")
        // After the restart the score reads 1 : 0, round 1 is logged as a DEFENSE win, and round 2
        // waits in READY on the same side.
        assertTrue(host.texts().containsAll(listOf("1 : 0", "Round 1 · DEFENSE · WIN", "Round 2 · READY · DEFENSE")))
    }

    @Test
    fun cancelledResetKeepsHistoryAndOnlyTheFirstUntouchedRoundIsPistol() {
        val host = SpikeHost().start().tap("Match").tap("Start match").tap("Pistol round")
        assertTrue(host.state.match.pistolRoundLabel)
        // Cancel on the reset confirmation must clear the pending confirmation and keep the one
        // recorded loss.
        host.tap("Spike").tap("Finish").tap("LOSS").tap("Reset match").tap("Cancel")
        assertEquals(MatchConfirmation.NONE, host.state.matchConfirmation)
        assertEquals(1, host.state.match.results.size)
        host.tap("Reset match").tap("Confirm").tap("Start match").tap("Start round").tap("Spike").tap("Finish").tap("WIN")
        // After the reset, a round has already been started and won, so pressing Pistol round now
        // sets no label and leaves the new round active.
        host.tap("Pistol round")
        assertFalse(host.state.match.pistolRoundLabel)
        assertEquals(RoundState.ROUND_ACTIVE, host.state.match.roundState)
        host.tap("Start round")
        // Starting another round while one is active is refused with a notice telling the user to
        // record or finish the current round first.
        assertEquals("Сначала запишите результат текущего раунда или завершите его", host.state.notice)
    }
}
