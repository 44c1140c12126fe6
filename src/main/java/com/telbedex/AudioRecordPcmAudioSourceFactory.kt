/*
 * Builds mono 16-bit PCM microphone sources on AudioRecord, first checking the RECORD_AUDIO
 * permission and the device's minimum buffer size, then wrapping the recorder in
 * AudioRecordPcmAudioSource.
 */
package com.telbedex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import androidx.core.content.ContextCompat
import java.io.IOException

class AudioRecordPcmAudioSourceFactory(private val context: Context) : PcmAudioSourceFactory {
    override val requiresMicrophonePermission = true

    /**
     * The lint warning is suppressed because create checks the permission itself before touching
     * AudioRecord.
     */
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    override fun create(sampleRate: Int, requestedBufferBytes: Int): PcmAudioSource {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Доступ к микрофону не предоставлен")
        }
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a non-positive error value for unsupported parameters, which is
        // reported here as an IOException.
        if (minBuffer <= 0) throw IOException("Микрофон не поддерживает запись PCM")
        // The buffer never goes below the device minimum: a request for 1024 bytes against a
        // minimum of 3840 uses 3840.
        val record = AudioRecord(
            AudioSource.VOICE_RECOGNITION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer, requestedBufferBytes)
        )
        return AudioRecordPcmAudioSource(record)
    }
}
