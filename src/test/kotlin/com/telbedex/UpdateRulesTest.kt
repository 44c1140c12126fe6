/*
 * Unit tests for the update pipeline. The parser accepts only the exact manifest shape with a
 * trusted artifact path and a valid hash. The verifier checks the declared size and the SHA-256
 * while copying. The flow policy offers a manifest only when its version code is newer, and allows
 * a download only on confirmed consent.
 */
package com.telbedex

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class UpdateRulesTest {
    private val hash = "ab".repeat(32)
    /**
     * The JSON object is left unclosed on purpose: each caller appends the android versionCode and
     * the closing brace for android, or just the brace for windows.
     */
    private fun artifact(url: String = "https://updates.example/v7/app.apk", sha: String = hash) =
        """{"url":"$url","sha256":"$sha","sizeBytes":10"""
    /**
     * Returns the rejection message, or null when the manifest parses.
     */
    private fun rejection(raw: String) = runCatching { UpdateManifestParser.parse(raw) }.exceptionOrNull()?.message

    @Test
    fun manifestParserAcceptsOnlyTheExactTrustedShape() {
        val parsed = UpdateManifestParser.parse("""{"schema":1,"version":"1.2.3","android":${artifact()},"versionCode":2},"windows":${artifact()}}}""")
        assertEquals(2L, parsed.androidVersionCode)
        // One extra top-level field is enough to reject the whole manifest.
        assertEquals("Manifest fields are invalid", rejection("""{"schema":1,"version":"1.2.3","android":${artifact()},"versionCode":2},"windows":${artifact()}},"x":1}"""))
        assertEquals("Artifact URL is outside the trusted release path",
            rejection("""{"schema":1,"version":"1.2.3","android":${artifact("https://evil.example/v7/app.apk")},"versionCode":2},"windows":${artifact()}}}"""))
        assertEquals("Artifact SHA-256 is invalid",
            rejection("""{"schema":1,"version":"1.2.3","android":${artifact(sha = "xyz")},"versionCode":2},"windows":${artifact()}}}"""))
    }

    @Test
    fun verifierRefusesWrongSizeAndHash() {
        val bytes = "release".toByteArray()
        // Computes the lowercase hex SHA-256 of the seven bytes of "release", in the same form as
        // the manifest.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun verify(size: Long, expected: String) = runCatching {
            UpdateArtifactVerifier.copyAndVerify(ByteArrayInputStream(bytes), ByteArrayOutputStream(), size, expected)
        }.exceptionOrNull()?.message
        // These bytes are 7 long. Declaring 7 with the right hash passes. Declaring 6 fails as
        // soon as the copy overruns, declaring 8 fails at the end of the stream, and a valid but
        // different hash fails the digest check.
        assertNull(verify(7, sha))
        assertEquals("Downloaded artifact exceeds its declared size", verify(6, sha))
        assertEquals("Downloaded artifact length does not match manifest", verify(8, sha))
        assertEquals("Downloaded artifact SHA-256 does not match manifest", verify(7, hash))
        // An expected value that is not hex is rejected with the same message the parser uses.
        assertEquals("Artifact SHA-256 is invalid", verify(7, "nothex"))
    }

    @Test
    fun onlyANewerVersionIsOfferedAndOnlyConsentDownloads() {
        val manifest = UpdateManifest("1.2.3", 5, UpdateArtifact("u", hash, 1), UpdateArtifact("w", hash, 1))
        // Installed code 4 is below 5, so the same manifest instance is offered. An equal code
        // gives null.
        assertSame(manifest, UpdateFlowPolicy.newerManifest(4, manifest))
        assertNull(UpdateFlowPolicy.newerManifest(5, manifest))
        assertEquals(true, UpdateFlowPolicy.mayDownload(UpdateConsent.CONFIRMED))
        // Only CONFIRMED allows a download; DEFERRED does not.
        assertEquals(false, UpdateFlowPolicy.mayDownload(UpdateConsent.DEFERRED))
    }
}
