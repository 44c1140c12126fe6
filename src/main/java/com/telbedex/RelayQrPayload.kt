/*
 * Turns a pairing QR code's JSON into a RelayPairing, accepting only type spike-timer-pairing
 * version 1 with a private IPv4 host, valid port, 32-character code and 64-hex fingerprint.
 */
package com.telbedex

import org.json.JSONException
import org.json.JSONObject

object RelayQrPayload {
    const val TYPE = "spike-timer-pairing"
    val CODE = Regex("[A-Za-z0-9_-]{32}")
    val FINGERPRINT = Regex("(?i)[0-9a-f]{64}")

    @Throws(JSONException::class)
    fun parse(raw: String): RelayPairing {
        // The length bound is checked before any JSON parsing.
        require(raw.length in 1..1_200) { "QR payload length is invalid" }
        val json = JSONObject(raw)
        val keys = json.keys().asSequence().toSet()
        // Comparing the whole key set rejects extra keys as well as missing ones.
        require(keys == setOf("type", "v", "host", "port", "code", "fingerprint") &&
            json.optString("type") == TYPE &&
            json.optInt("v", -1) == 1) { "QR type/version is unsupported" }

        val host = json.getString("host")
        val octets = host.split('.')
        require(octets.size == 4 && octets.all { octet ->
            val value = octet.toIntOrNull()
            // The round-trip check rejects leading zeros and signs: "010" parses to 10 but prints
            // "10".
            value != null && value in 0..255 && value.toString() == octet
        }) {
            "QR endpoint must be canonical IPv4"
        }
        val ip = octets.map(String::toInt)
        // Only the 10/8, 172.16/12, 192.168/16 and 169.254/16 ranges pass.
        val private = ip[0] == 10 || (ip[0] == 172 && ip[1] in 16..31) ||
            (ip[0] == 192 && ip[1] == 168) || (ip[0] == 169 && ip[1] == 254)
        require(private) { "QR endpoint is not a private LAN address" }
        val port = json.getInt("port")
        require(port in 1..65_535) { "QR port is invalid" }
        val code = json.getString("code")
        require(CODE.matches(code)) { "QR pairing code is invalid" }
        val fingerprint = json.getString("fingerprint")
        require(FINGERPRINT.matches(fingerprint)) { "QR TLS fingerprint is invalid" }
        return RelayPairing(host, port, code, fingerprint)
    }
}
