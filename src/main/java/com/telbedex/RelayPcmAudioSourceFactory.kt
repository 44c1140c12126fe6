/*
 * Picks the PCM source: in relay mode a TLS relay source over the current pairing, otherwise the
 * local AudioRecord factory, which alone needs microphone permission.
 */
package com.telbedex

import android.content.Context
import java.io.IOException

class RelayPcmAudioSourceFactory(
    context: Context,
    @Volatile var pairing: RelayPairing? = null,
) : PcmAudioSourceFactory {
    @Volatile var relayMode = false
    private val local = AudioRecordPcmAudioSourceFactory(context.applicationContext)
    override val requiresMicrophonePermission: Boolean get() = !relayMode

    @Throws(IOException::class)
    override fun create(
        sampleRate: Int,
        requestedBufferBytes: Int,
    ): PcmAudioSource {
        // The rate is checked before the mode branch, so a wrong rate fails for the local source
        // too.
        require(sampleRate == RelayProtocol.SAMPLE_RATE) { "Relay requires 16 kHz PCM" }
        if (!relayMode) return local.create(sampleRate, requestedBufferBytes)
        // Reading pairing once means the value checked is the value passed on.
        val current = pairing ?: throw IOException("Relay pairing was stopped")
        return TlsRelayPcmAudioSource(current)
    }
}
