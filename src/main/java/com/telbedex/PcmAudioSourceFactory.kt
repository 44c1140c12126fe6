/*
 * Creates audio sources for a sample rate and buffer size and reports whether microphone
 * permission is needed.
 */
package com.telbedex

interface PcmAudioSourceFactory {
    fun create(sampleRate: Int, requestedBufferBytes: Int): PcmAudioSource

    val requiresMicrophonePermission: Boolean
}
