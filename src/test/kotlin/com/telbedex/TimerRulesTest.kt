/*
 * Unit tests for the pure timer maths and for PttSession, run against fake state and a fake
 * pipeline. They cover rounding of the remaining seconds, clamping of the deadline, the colour
 * thresholds and phrase matching. They also check that a second press, a failed start, a capture
 * error or a background stop leaves the phase and notice as expected.
 */
package com.telbedex

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerRulesTest {
    @Test
    fun remainingRoundsUpAndDeadlineClampsAndColourEdges() {
        // The seconds round up: 10_001 − 9_000 = 1001 ms gives 2, exactly 1000 ms gives 1, and a
        // deadline already past gives 0.
        assertEquals(2, TimerLogic.remaining(10_001, 9_000))
        assertEquals(1, TimerLogic.remaining(10_000, 9_000))
        assertEquals(0, TimerLogic.remaining(10_000, 12_000))
        // The duration is clamped to 30–60 s before being added to the start: 90 becomes 60_000 ms
        // and 10 becomes 30_000 ms.
        assertEquals(60_000L, TimerLogic.deadline(0, 90))
        assertEquals(30_000L, TimerLogic.deadline(0, 10))
        // The colour edges are: above 15 green, 6 to 15 yellow, and 5 or below red.
        assertEquals(TimerColor.GREEN, TimerLogic.color(16))
        assertEquals(TimerColor.YELLOW, TimerLogic.color(15))
        assertEquals(TimerColor.YELLOW, TimerLogic.color(6))
        assertEquals(TimerColor.RED, TimerLogic.color(5))
        // Matching ignores case and trailing punctuation. An expected phrase made only of
        // punctuation never matches, and null heard text never matches either.
        assertTrue(TimerLogic.matches("Тик!", "тик"))
        assertFalse(TimerLogic.matches("тик", "!!"))
        assertFalse(TimerLogic.matches(null, "тик"))
    }

    private class FakeState : PttSessionState {
        override var phase = Phase.IDLE
        var notice: String? = null
        /**
         * The initial value "none" tells "recognized was never called" apart from "recognized was
         * called with null".
         */
        var heard: String? = "none"
        override fun notice(message: String) { notice = message }
        override fun clearNotice() { notice = null }
        override fun recognized(text: String?) { heard = text }
        override fun reset() { phase = Phase.IDLE }
    }

    private class FakeEngine(val result: () -> Boolean) : PttVoicePipeline {
        var starts = 0
        var cancels = 0
        var onError: ((String) -> Unit)? = null
        override fun start(phrase: String): Boolean { starts++; return result() }
        /**
         * Keeps the capture error callback so the test can fire a mid-capture failure by hand.
         */
        override fun start(phrase: String, onCaptureError: (String) -> Unit): Boolean { onError = onCaptureError; return start(phrase) }
        /**
         * Answers synchronously with the spike phrase, so release completes within the call.
         */
        override fun stop(callback: (String?) -> Unit) = callback("тик")
        override fun cancel() { cancels++ }
    }

    @Test
    fun secondPressIsRefusedWithoutTouchingState() {
        val state = FakeState()
        val engine = FakeEngine { true }
        val session = PttSession(state, engine)
        assertTrue(session.begin("тик"))
        // The second begin is refused before the engine is touched, so the engine was started only
        // once and the phase stays LISTENING.
        assertFalse(session.begin("тик"))
        assertEquals(1, engine.starts)
        assertEquals(Phase.LISTENING, state.phase)
        session.release()
        assertEquals("тик", state.heard)
    }

    @Test
    fun startFailuresRestoreThePhaseWithTheirNotice() {
        val busy = FakeState().apply { phase = Phase.RUNNING }
        // When the engine reports busy, the phase goes back to RUNNING, which is what it was
        // before the press.
        assertFalse(PttSession(busy, FakeEngine { false }).begin("тик"))
        assertEquals(Phase.RUNNING, busy.phase)
        assertEquals("Захват микрофона уже выполняется", busy.notice)
        val broken = FakeState()
        // A thrown exception also restores the phase, and its message is appended to the notice.
        assertFalse(PttSession(broken, FakeEngine { throw IOException("нет") }).begin("тик"))
        assertEquals(Phase.IDLE, broken.phase)
        assertEquals("Не удалось открыть микрофон: нет", broken.notice)
    }

    @Test
    fun captureErrorAndBackgroundStopRestoreThePhaseBeforeCapture() {
        val state = FakeState().apply { phase = Phase.RUNNING }
        val engine = FakeEngine { true }
        val session = PttSession(state, engine)
        session.begin("тик")
        // A capture error restores the phase from before the press, RUNNING here, and puts the
        // error into the notice.
        engine.onError!!("обрыв")
        assertEquals(Phase.RUNNING, state.phase)
        assertEquals("Аудиопоток прерван: обрыв", state.notice)
        session.begin("тик")
        session.stopForBackground()
        assertEquals(Phase.RUNNING, state.phase)
        // Only the background stop cancelled the engine; the error path did not call cancel.
        assertEquals(1, engine.cancels)
        state.phase = Phase.IDLE
        session.begin("тик")
        // The phase has moved on to RECOGNIZING, but a background stop still falls back to the
        // phase from before capture, IDLE here.
        state.phase = Phase.RECOGNIZING
        session.stopForBackground()
        assertEquals(Phase.IDLE, state.phase)
    }
}
