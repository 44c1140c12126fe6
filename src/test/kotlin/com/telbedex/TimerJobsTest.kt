/*
 * Robolectric tests for the timer's runtime paths: PTT capture through to explosion and back to
 * idle, the microphone permission flow, button mode, and reset while running or while capturing. A
 * final test drives OfflineVoiceEngine with a fake audio source to check that the source is
 * released once and that close during a load leaves no model.
 */
package com.telbedex

import android.Manifest
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerJobsTest {
    /**
     * Grants RECORD_AUDIO before launch, so a hold starts capture with no prompt.
     */
    private fun mic() = SpikeHost().grant(Manifest.permission.RECORD_AUDIO).start()

    @Test
    fun pttPhraseStartsTheCountdownThatExplodesWithVibrationAndReturnsToIdle() {
        val host = mic().hold()
        assertEquals(Phase.LISTENING, host.state.phase)
        host.say("тик").release()
        assertEquals(Phase.RUNNING, host.state.phase)
        // The range allows for up to two seconds passing between the release and this read.
        assertTrue("${host.state}", host.state.seconds in 41..43)
        // After 42 more seconds the countdown has run out, shows EXPLOSION and vibrates for 800
        // ms. 2.5 s later it returns to IDLE and shows 43 again.
        host.settle(42_000)
        assertEquals(Phase.EXPLOSION, host.state.phase)
        assertTrue("EXPLOSION" in host.texts())
        assertEquals(800L, shadowOf(host.activity.vibrator).milliseconds)
        host.settle(2_500)
        assertEquals(Phase.IDLE, host.state.phase)
        assertTrue("43" in host.texts())
    }

    @Test
    fun pttAnotherPhraseIsNotHeard() {
        // Any phrase other than the configured one leaves the timer IDLE with a "didn't catch
        // that" notice.
        val host = mic().hold().say("так").release()
        assertEquals(Phase.IDLE, host.state.phase)
        assertEquals("Не расслышал, попробуй ещё", host.state.notice)
    }

    @Test
    fun pttWithoutMicrophoneAsksOnceThenExplains() {
        val host = SpikeHost().start().hold()
        // Without the grant, the first hold asks for exactly the microphone permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
        // After the denial, a second hold raises no new request, because TimerPressHandler asks
        // once, and ends with an explanatory notice.
        host.release().answer(false).hold()
        assertEquals("Разреши микрофон, чтобы использовать PTT", host.state.notice)
        assertEquals(Phase.IDLE, host.state.phase)
    }

    @Test
    fun buttonModeTapStartsAndASecondTapIsRefused() {
        val host = SpikeHost().start()
        // The mode is changed through the view model, not the UI. settle() lets the change reach
        // the screen before the countdown text is tapped.
        host.vm.updateSettings { it.copy(activationMode = ActivationMode.BUTTON) }
        host.settle().tap("43")
        assertEquals(Phase.RUNNING, host.state.phase)
        // The tap targets whatever second is on screen at that moment, and the refusal is reported
        // as a notice.
        host.tap("${host.state.seconds}")
        assertEquals("Таймер уже запущен; для сброса используй отдельную кнопку ↺", host.state.notice)
    }

    @Test
    fun resetAsksThenStopsTheCountdownOrKeepsItOnCancel() {
        val host = mic().hold().say("тик").release()
        host.tap("RESET")
        assertTrue("Reset timer?" in host.texts())
        host.tap("Cancel")
        assertEquals(Phase.RUNNING, host.state.phase)
        // Confirming the reset returns the timer to IDLE at 43 and closes the dialog.
        host.tap("RESET").tap("Reset")
        assertEquals(Phase.IDLE, host.state.phase)
        assertTrue("43" in host.texts())
        assertFalse("Reset timer?" in host.texts())
    }

    @Test
    fun resetDuringCaptureCancelsItAndTheEngineRefusesASecondCapture() {
        val host = mic().hold()
        // While the hold is capturing, the engine refuses a second start.
        assertFalse(host.activity.voiceEngine.start("тик"))
        host.tap("RESET").tap("Reset")
        assertEquals(Phase.IDLE, host.state.phase)
        // A reset during capture cancels it silently, leaving no notice, and frees the engine for
        // a new start.
        assertNull(host.state.notice)
        assertTrue(host.activity.voiceEngine.start("тик"))
        host.activity.voiceEngine.cancel()
    }

    @Test
    fun cancelRightAfterStopReleasesTheSourceOnceAndCloseDuringALoadKeepsNoModel() {
        val releases = AtomicInteger()
        val engine = OfflineVoiceEngine(RuntimeEnvironment.getApplication(), object : PcmAudioSourceFactory {
            // The fake source reads zero samples each time and sleeps 5 ms, and it counts every
            // release.
            override val requiresMicrophonePermission = false
            override fun create(sampleRate: Int, requestedBufferBytes: Int) = object : PcmAudioSource {
                override val initialized = true
                override fun start() {}
                override fun read(buffer: ShortArray) = 0.also { Thread.sleep(5) }
                override fun stop() {}
                override fun release() { releases.incrementAndGet() }
            }
        })
        val host = SpikeHost()
        var loaded = false
        engine.load("ru") { loaded = it.isSuccess }
        host.until { loaded }
        assertTrue(engine.start("тик"))
        // Calling cancel straight after stop must still release the source only once.
        engine.stop {}
        engine.cancel()
        host.settle(2000, realTime = true)
        assertEquals(1, releases.get())
        // close is called while the en load is still in progress.
        engine.load("en") {}
        engine.close()
        // The private loader executor is read by reflection so the test can wait for the
        // interrupted load to finish before checking.
        val loader = OfflineVoiceEngine::class.java.getDeclaredField("loader").apply { isAccessible = true }
        (loader.get(engine) as ExecutorService).awaitTermination(10, TimeUnit.SECONDS)
        host.settle()
        assertFalse(engine.ready("en"))
    }
}
