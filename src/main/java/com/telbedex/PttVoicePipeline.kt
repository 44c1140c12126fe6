package com.telbedex

import java.io.IOException

/**
 * PttSession treats a false start as capture already in progress.
 */
interface PttVoicePipeline {
    fun start(phrase: String): Boolean

    // Implementations without capture-error reporting fall back to the plain start.
    @Throws(IOException::class)
    fun start(phrase: String, onCaptureError: (String) -> Unit): Boolean =
        start(phrase)

    fun stop(callback: (String?) -> Unit)

    fun cancel()
}
