/*
 * Relay endpoint from the QR code; token and version start null and are volatile across threads.
 */
package com.telbedex

data class RelayPairing(
    val host: String,
    val port: Int,
    val code: String,
    val fingerprint: String,
    @Volatile var sessionToken: String? = null,
    @Volatile var protocolVersion: Int? = null,
)
