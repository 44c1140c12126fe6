/*
 * Streams an update download to its destination while hashing it. The download is rejected unless
 * its length and SHA-256 match the declared values.
 */
package com.telbedex

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object UpdateArtifactVerifier {
    fun copyAndVerify(input: InputStream, output: OutputStream, expectedSize: Long, expectedSha256: String): Long {
        // The size must be between 1 and ARTIFACT_LIMIT, and the hash must match hashPattern,
        // before any byte is read.
        require(expectedSize in 1..UpdateManifestParser.ARTIFACT_LIMIT) { "Artifact size is invalid" }
        require(expectedSha256.matches(UpdateManifestParser.hashPattern)) { "Artifact SHA-256 is invalid" }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // This check runs before the write, so an oversized download stops at the first chunk
            // past the limit; the earlier chunks have already gone to output.
            if (total > expectedSize) throw IOException("Downloaded artifact exceeds its declared size")
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        if (total != expectedSize) throw IOException("Downloaded artifact length does not match manifest")
        val actual = digest.digest()
        // Hex text to bytes, two digits per byte: "0aff" becomes 0x0a, 0xff.
        val expected = expectedSha256.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (!MessageDigest.isEqual(actual, expected)) throw IOException("Downloaded artifact SHA-256 does not match manifest")
        // The returned count always equals expectedSize at this point.
        return total
    }
}
