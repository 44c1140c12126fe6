/*
 * Drives a push-to-talk capture through the phases held in PttSessionState. begin moves to
 * LISTENING and starts the voice pipeline, release moves to RECOGNIZING and passes the pipeline's
 * text to recognized, and cancel or stopForBackground abort the capture. phaseBeforeCapture
 * remembers the phase that was active before capture, and every path that ends a capture clears
 * it. Pipeline callbacks act only while the phase is still the one they expect, so a late callback
 * changes nothing.
 */
package com.telbedex

class PttSession(
    private val viewModel: PttSessionState,
    private val voiceEngine: PttVoicePipeline,
) {
    private var phaseBeforeCapture: Phase? = null

    fun begin(phrase: String): Boolean {
        val previousPhase = viewModel.phase
        // Refusing a second begin during capture keeps phaseBeforeCapture from being overwritten
        // with LISTENING.
        if (previousPhase == Phase.LISTENING || previousPhase == Phase.RECOGNIZING) return false
        phaseBeforeCapture = previousPhase
        viewModel.clearNotice()
        viewModel.phase = Phase.LISTENING
        val result = runCatching {
            voiceEngine.start(phrase) { error ->
                if (viewModel.phase == Phase.LISTENING) {
                    viewModel.phase = previousPhase
                    viewModel.notice("Аудиопоток прерван: $error")
                    phaseBeforeCapture = null
                }
            }
        }
        return result.fold({ started ->
            if (started) true else failStart(previousPhase, "Захват микрофона уже выполняется")
        }, { error ->
            failStart(previousPhase, "Не удалось открыть микрофон: ${error.message ?: "ошибка"}")
        })
    }

    fun release() {
        if (viewModel.phase != Phase.LISTENING) return
        viewModel.phase = Phase.RECOGNIZING
        voiceEngine.stop { text ->
            if (viewModel.phase == Phase.RECOGNIZING) {
                viewModel.recognized(text)
                phaseBeforeCapture = null
            }
        }
    }

    fun cancel() {
        phaseBeforeCapture = null
        voiceEngine.cancel()
        viewModel.reset()
    }

    fun stopForBackground() {
        val wasCapturing = viewModel.phase == Phase.LISTENING || viewModel.phase == Phase.RECOGNIZING
        if (wasCapturing) voiceEngine.cancel()
        if (wasCapturing) {
            // Example: a capture begun from RUNNING returns to RUNNING, one from EXPLOSION resets,
            // and any other or cleared value goes to IDLE.
            when (phaseBeforeCapture) {
                Phase.RUNNING -> viewModel.phase = Phase.RUNNING
                Phase.EXPLOSION -> viewModel.reset()
                else -> viewModel.phase = Phase.IDLE
            }
        }
        phaseBeforeCapture = null
    }

    private fun failStart(
        previousPhase: Phase,
        message: String,
    ): Boolean {
        phaseBeforeCapture = null
        viewModel.phase = previousPhase
        viewModel.notice(message)
        return false
    }
}
