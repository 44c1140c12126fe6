/*
 * Relay wire constants and the frame check.
 */
package com.telbedex

object RelayProtocol {
    const val CLIENT_V2 = "SPC2"
    const val SERVER_V2 = "SPK2"
    const val SAMPLE_RATE = 16_000
    const val MAX_FRAME_BYTES = 3_200
    const val RESUME_TOKEN_BYTES = 32

    /**
     * Valid frames are empty or even-sized within both limits, with exactly the expected sequence;
     * 3 bytes or 4000 bytes fail.
     */
    fun validFrame(
        payloadBytes: Int,
        sequence: Long,
        expectedSequence: Long,
        capacityBytes: Int,
    ): Boolean =
        (payloadBytes == 0 || (payloadBytes in 2..minOf(MAX_FRAME_BYTES, capacityBytes) && payloadBytes % 2 == 0)) &&
            sequence == expectedSequence
}
