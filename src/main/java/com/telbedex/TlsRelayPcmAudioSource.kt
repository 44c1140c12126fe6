/*
 * Streams 16-bit PCM audio from a paired companion over a TLS socket. The socket is pinned to a
 * SHA-256 certificate fingerprint and limited to private and link-local IPv4 hosts. start
 * validates the pairing, then tries the v2 handshake: it resumes with a stored session token when
 * one exists, or else presents the pairing code and falls back to the older handshake on certain
 * failures. A successful handshake stores the socket and its streams in shared fields and resets
 * the frame sequence counter, which read uses to accept numbered, length-prefixed frames. Any read
 * failure tears the connection down through stop.
 */
package com.telbedex

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class TlsRelayPcmAudioSource(private val config: RelayPairing) : PcmAudioSource {
    @Volatile
    private var socket: SSLSocket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    /**
     * Sequence number the next frame must carry. Each successful handshake resets it to 0, and
     * each accepted frame advances it by one.
     */
    private var expectedSequence = 0L
    override val initialized get() = true

    override fun start() {
        validateConfig()
        // A stored resume token is used alone, so its failures, including a rejection, propagate
        // with no fallback.
        config.sessionToken?.let { return connectV2(it) }
        try {
            // On the pairing-code path, PairingRejectedException and exceptions not caught below
            // propagate. The listed transport failures and an unrecognized acknowledgement retry
            // with the legacy handshake on a new socket.
            connectV2(null)
        } catch (_: LegacyServerException) {
            connectLegacy()
        } catch (_: EOFException) {
            connectLegacy()
        } catch (_: SocketTimeoutException) {
            connectLegacy()
        } catch (_: SocketException) {
            connectLegacy()
        }
    }

    private fun validateConfig() {
        val octets = config.host.split('.')
            .takeIf { it.size == 4 && it.all { q -> q.toIntOrNull()?.let { v -> v in 0..255 } == true } }
            ?.map { it.toInt() }
            ?: throw IllegalArgumentException("")
        require(octets.joinToString(".") == config.host) { "" }
        require(octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 169 && octets[1] == 254)) { "" }
        require(config.fingerprint.replace(":", "").lowercase(Locale.ROOT).matches(RelayQrPayload.FINGERPRINT)) { "Fingerprint должен быть SHA-256" }
        require(config.port in 1..65535) { "Port must be between 1 and 65535" }
        require(config.code.matches(RelayQrPayload.CODE)) { "Pairing code format is invalid" }
    }

    private fun createSocket(): SSLSocket {
        // Parsing relies on validateConfig having accepted the host earlier in start.
        val octets = config.host.split('.').map { it.toInt() }
        val expected = config.fingerprint.replace(":", "").lowercase(Locale.ROOT)
        val context = SSLContext.getInstance("TLS").apply {
            // Trust only the leaf certificate whose SHA-256 matches the paired fingerprint
            init(null, arrayOf(object : X509TrustManager {
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    val leaf = chain.firstOrNull() ?: throw CertificateException("Missing server certificate")
                    // Lowercase hex of the SHA-256 over the leaf's DER encoding, which is the same
                    // form as the normalized expected fingerprint, so the two strings compare byte
                    // for byte.
                    val actual = MessageDigest.getInstance("SHA-256").digest(leaf.encoded).joinToString("") { "%02x".format(it) }
                    if (!MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray())) throw CertificateException("TLS fingerprint mismatch")
                }
            }), SecureRandom())
        }
        val s = context.socketFactory.createSocket() as SSLSocket
        try {
            s.soTimeout = 5_000
            // Connecting to the literal address bytes avoids any name lookup.
            val address = InetAddress.getByAddress(octets.map { it.toByte() }.toByteArray())
            s.connect(InetSocketAddress(address, config.port), 5_000)
            // The handshake runs the pinning trust manager above; on any failure the socket is
            // closed before the error is rethrown.
            s.startHandshake()
            return s
        } catch (error: Exception) {
            runCatching { s.close() }
            throw error
        }
    }

    private fun connectV2(token: String?) {
        val s = createSocket()
        try {
            val out = DataOutputStream(s.outputStream)
            // The pairing code and a resume token must both be exactly RESUME_TOKEN_BYTES long, as
            // checked next.
            val secret = (token ?: config.code).toByteArray(Charsets.US_ASCII)
            require(secret.size == RelayProtocol.RESUME_TOKEN_BYTES) { "Pairing token length is invalid" }
            out.write(RelayProtocol.CLIENT_V2.toByteArray(Charsets.US_ASCII))
            // Hello layout: protocol tag, mode byte (0 = pairing code, 1 = resume token), secret
            // length, then the secret bytes.
            out.writeByte(if (token == null) 0 else 1)
            out.writeByte(secret.size)
            out.write(secret)
            out.flush()
            val incoming = DataInputStream(s.inputStream)
            s.soTimeout = 5_000
            val ack = ByteArray(4)
            incoming.readFully(ack)
            if (ack.contentEquals("NOPE".toByteArray(Charsets.US_ASCII))) throw PairingRejectedException()
            // Any 4-byte reply other than NOPE or the v2 tag is treated as a legacy companion,
            // which start answers with a fallback.
            if (!ack.contentEquals(RelayProtocol.SERVER_V2.toByteArray(Charsets.US_ASCII))) throw LegacyServerException()
            val issued = ByteArray(RelayProtocol.RESUME_TOKEN_BYTES)
            incoming.readFully(issued)
            val issuedToken = String(issued, Charsets.US_ASCII)
            if (!issuedToken.matches(RelayQrPayload.CODE)) throw IOException("Invalid resume token from companion")
            // The issued token is written back into the shared pairing config, so the next start
            // resumes with it.
            config.sessionToken = issuedToken
            config.protocolVersion = 2
            // Longer timeout for streaming. The fields are set only after the whole handshake has
            // succeeded.
            s.soTimeout = 12_000
            socket = s
            input = incoming
            output = out
            expectedSequence = 0L
        } catch (error: Exception) {
            runCatching { s.close() }
            throw error
        }
    }

    private fun connectLegacy() {
        val s = createSocket()
        try {
            val out = DataOutputStream(s.outputStream)
            val code = config.code.toByteArray(Charsets.US_ASCII)
            // The legacy hello is a length byte followed by the code; the reply is OKAY or NOPE.
            out.writeByte(code.size)
            out.write(code)
            out.flush()
            val incoming = DataInputStream(s.inputStream)
            s.soTimeout = 8_000
            val ack = ByteArray(4)
            incoming.readFully(ack)
            when {
                ack.contentEquals("OKAY".toByteArray(Charsets.US_ASCII)) -> {
                    config.protocolVersion = 1
                    s.soTimeout = 12_000
                    socket = s; input = incoming; output = out; expectedSequence = 0L
                }
                ack.contentEquals("NOPE".toByteArray(Charsets.US_ASCII)) -> throw PairingRejectedException()
                else -> throw IOException("Companion protocol is unsupported")
            }
        } catch (error: Exception) {
            runCatching { s.close() }
            throw error
        }
    }

    override fun read(buffer: ShortArray): Int {
        // Returns -1 when no connection is open, including after stop.
        val incoming = input ?: return -1
        return try {
            val size = incoming.readInt()
            val sequence = incoming.readLong()
            val maxPayload = buffer.size * 2
            // maxPayload is in bytes, two per sample: a 960-sample buffer allows 1920 bytes.
            if (!RelayProtocol.validFrame(size, sequence, expectedSequence, maxPayload)) throw IOException("Invalid PCM frame")
            // The counter advances before the payload is read, so an empty frame also consumes a
            // sequence number.
            expectedSequence++
            if (size == 0) return 0
            val bytes = ByteArray(size)
            incoming.readFully(bytes)
            // An odd trailing byte is dropped.
            val samples = minOf(buffer.size, bytes.size / 2)
            // Little-endian 16-bit samples
            for (i in 0 until samples) {
                // The low byte is masked and the high byte keeps its sign: bytes 0x34, 0x12 give
                // 4660, and bytes 0x00, 0xFF give -256.
                buffer[i] = ((bytes[i * 2].toInt() and 0xff) or (bytes[i * 2 + 1].toInt() shl 8)).toShort()
            }
            samples
        } catch (error: Exception) {
            // Every failure, including a read timeout, closes the connection. Errors that are not
            // IOException are wrapped, so callers see only IOException.
            stop()
            if (error is IOException) throw error
            throw IOException("Relay frame rejected", error)
        }
    }

    /**
     * Each step runs in its own runCatching, so a failing shutdown still lets the close and the
     * field reset run. Calling stop again does nothing once the fields are null.
     */
    override fun stop() {
        runCatching { socket?.shutdownInput() }
        runCatching { socket?.shutdownOutput() }
        runCatching { socket?.close() }
        socket = null; input = null; output = null
    }
    override fun release() = stop()
    /**
     * Signals an unrecognized v2 acknowledgement so start can fall back.
     */
    private class LegacyServerException : IOException()
    private class PairingRejectedException : IOException("Pairing code or resume token was rejected; create a fresh pairing")
}
