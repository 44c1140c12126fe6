/*
 * Unit tests for the relay's input checks. They cover which QR pairing payloads parse and the
 * exact message each rejection carries, and which argument combinations validFrame accepts.
 */
package com.telbedex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayRulesTest {
    /**
     * Fixture sizes: a 32-character code and a 64-character hex fingerprint.
     */
    private val code = "A".repeat(32)
    private val fingerprint = "ab".repeat(32)
    private fun payload(host: String = "10.77.0.2", port: Int = 47800, code: String = this.code, extra: String = "") =
        """{"type":"spike-timer-pairing","v":1,"host":"$host","port":$port,"code":"$code","fingerprint":"$fingerprint"$extra}"""

    /**
     * Returns the exception message, or null when parsing succeeds.
     */
    private fun rejection(raw: String) = runCatching { RelayQrPayload.parse(raw) }.exceptionOrNull()?.message

    @Test
    fun qrPayloadRejectsWhatTheRelayCannotTrust() {
        assertEquals(RelayPairing("10.77.0.2", 47800, code, fingerprint), RelayQrPayload.parse(payload()))
        // A single unknown field is enough to reject the payload, and it is reported as an
        // unsupported type or version.
        assertEquals("QR type/version is unsupported", rejection(payload(extra = ""","x":1""")))
        // An octet with a leading zero fails the canonical IPv4 check even though it names a valid
        // address.
        assertEquals("QR endpoint must be canonical IPv4", rejection(payload(host = "10.077.0.2")))
        assertEquals("QR endpoint is not a private LAN address", rejection(payload(host = "8.8.8.8")))
        // A port of 70000 exceeds the 16-bit range.
        assertEquals("QR port is invalid", rejection(payload(port = 70000)))
        assertEquals("QR pairing code is invalid", rejection(payload(code = "short")))
    }

    @Test
    fun framesNeedEvenBoundedSizesInSequence() {
        assertTrue(RelayProtocol.validFrame(0, 5, 5, 100))
        // Per these cases, the second and third arguments must match, and the first must be even
        // and no larger than the fourth. A first argument of 3202 fails even though it is even and
        // under 6400, so a fixed upper limit also applies between 3200 and 3202.
        assertTrue(RelayProtocol.validFrame(3200, 0, 0, 6400))
        assertFalse(RelayProtocol.validFrame(3202, 0, 0, 6400))
        assertFalse(RelayProtocol.validFrame(200, 0, 0, 100))
        assertFalse(RelayProtocol.validFrame(3, 0, 0, 100))
        assertFalse(RelayProtocol.validFrame(2, 1, 0, 100))
    }
}
