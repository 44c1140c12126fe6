/*
 * Captures PCM audio: checked for initialization, then started, read repeatedly, stopped and
 * released.
 */
package com.telbedex

interface PcmAudioSource {
    val initialized: Boolean

    fun start()

    fun read(buffer: ShortArray): Int

    fun stop()

    fun release()
}
