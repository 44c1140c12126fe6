/*
 * Exercises voice control through SpikeHost; voiceMode grants the microphone permission, starts
 * the app and saves VOICE activation. The first test speaks commands, lets settle(44_000) move the
 * spike timer to AWAITING_RESULT and records a win. It then checks that STOP turns listening off
 * and falls back to PTT until VOICE is saved again. The other tests cover the permission prompt,
 * the command gates and VoiceAliases matching.
 */
package com.telbedex

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class VoiceModeTest {
    /**
     * The grant comes before start, so Save turns listening on at once; without it, listening
     * waits for the permission answer, as in the second test.
     */
    private fun voiceMode() = SpikeHost().grant(Manifest.permission.RECORD_AUDIO).start().tap("SETTINGS").tap("VOICE").tap("Save")

    @Test
    fun spokenCommandsRunTheMatchAndTheSpikeAndStopThenVoiceListensAgain() {
        val host = voiceMode()
        assertTrue("● LISTENING" in host.texts())
        host.say("старт").say("атака").say("раунд").say("тик")
        assertTrue(host.state.matchEnabled)
        assertEquals(TeamSide.ATTACK, host.state.match.side)
        assertEquals(RoundState.SPIKE_TIMER, host.state.match.roundState)
        assertEquals(Phase.RUNNING, host.state.phase)
        host.settle(44_000)
        assertEquals(RoundState.AWAITING_RESULT, host.state.match.roundState)
        host.say("победа")
        assertEquals(listOf(RoundResult(1, TeamSide.ATTACK, RoundOutcome.WIN)), host.state.match.results)
        host.tap("STOP")
        assertFalse(host.state.voiceListening)
        assertEquals(ActivationMode.PTT, host.state.settings.activationMode)
        // After STOP a spoken command changes nothing: the single recorded result remains.
        host.say("старт")
        assertEquals(1, host.state.match.results.size)
        host.tap("SETTINGS").tap("VOICE").tap("Save")
        assertTrue(host.state.voiceListening)
        assertTrue("● LISTENING" in host.texts())
    }

    @Test
    fun choosingVoiceWithoutMicrophoneAsksForItThenListens() {
        val host = SpikeHost().start().tap("SETTINGS").tap("VOICE").tap("Save")
        assertFalse(host.state.voiceListening)
        host.answer(true)
        assertTrue(host.state.voiceListening)
    }

    @Test
    @Config(qualifiers = "land")
    fun gatesHoldCommandsWhileAConfirmationOrARoundResultIsPending() {
        val host = SpikeHost().start()
        assertTrue("VOICE COMMANDS" in host.texts())
        // Feeds text straight to onVoiceText instead of speech, then settles.
        fun command(text: String) { host.vm.onVoiceText(text); host.settle() }
        command("что-то")
        assertEquals("Команда не распознана или не настроена", host.state.notice)
        command("старт")
        command("сброс")
        assertEquals(MatchConfirmation.RESET_MATCH, host.state.matchConfirmation)
        // While the reset confirmation is pending, this command is held and the round stays READY.
        command("раунд")
        assertEquals("Сначала подтверди или отмени ожидающее действие", host.state.notice)
        assertEquals(RoundState.READY, host.state.match.roundState)
        command("отмена")
        assertEquals(MatchConfirmation.NONE, host.state.matchConfirmation)
        command("раунд")
        command("тик")
        host.settle(44_000)
        // The round is awaiting a result, so a new round is refused until one is recorded.
        command("раунд")
        assertEquals("Сначала запиши или отмени результат текущего раунда", host.state.notice)
        command("поражение")
        assertEquals(RoundOutcome.LOSS, host.state.match.results.single().outcome)
        assertEquals(2, host.state.match.currentRound)
    }

    @Test
    fun aliasMatchNeedsExactlyOneCommand() {
        val aliases = VoiceAliases.defaults()
        assertEquals(VoiceAliases.START_MATCH, VoiceAliases.match("Start Match!", aliases))
        // Numbered phrases map to a generated id rather than to a named constant.
        assertEquals("set_round_7", VoiceAliases.match("round 7", aliases))
        assertNull(VoiceAliases.match("!!", aliases))
        val shared = aliases + (VoiceAliases.ATTACK to listOf("раунд"))
        // A phrase bound to two commands matches neither, and collisions reports it.
        assertNull(VoiceAliases.match("раунд", shared))
        assertEquals(setOf("раунд"), VoiceAliases.collisions(shared))
    }
}
