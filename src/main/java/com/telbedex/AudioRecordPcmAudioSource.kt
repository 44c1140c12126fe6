/*
 * Adapts an Android AudioRecord to PcmAudioSource, passing each call straight to the wrapped
 * recorder.
 */
package com.telbedex

import android.media.AudioRecord

internal class AudioRecordPcmAudioSource(private val audio: AudioRecord) : PcmAudioSource {
    override val initialized: Boolean
        get() = audio.state == AudioRecord.STATE_INITIALIZED

    override fun start() = audio.startRecording()

    /**
     * Blocking read that tries to fill the whole buffer; returns the count of samples read or a
     * negative AudioRecord error code.
     */
    override fun read(buffer: ShortArray): Int = audio.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)

    override fun stop() = audio.stop()

    override fun release() = audio.release()
}
