/*
 * Turns raw manifest JSON into an UpdateManifest and accepts only one exact shape: fixed key sets,
 * schema 1, a numeric x.y.z version and a positive version code. validateArtifact holds the URL,
 * digest and size rules, and the download code also calls it before fetching. Rule failures throw
 * IllegalArgumentException; malformed JSON or URLs throw JSONException or URISyntaxException.
 */
package com.telbedex

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

internal object UpdateManifestParser {
    private const val MANIFEST_LIMIT = 16 * 1024
    /**
     * Allows at most 300,000,000 bytes per artifact; UpdateService keeps an equal constant of its
     * own.
     */
    const val ARTIFACT_LIMIT = 300_000_000L
    private val versionPattern = Regex("""[0-9]+\.[0-9]+\.[0-9]+""")
    val hashPattern = Regex("(?i)[0-9a-f]{64}")

    @Throws(URISyntaxException::class, JSONException::class)
    fun parse(raw: String): UpdateManifest {
        // Counts encoded bytes, not characters, so an empty string or one over 16,384 bytes fails
        // before any JSON parsing.
        val bytes = raw.toByteArray().size
        require(bytes in 1..MANIFEST_LIMIT) { "Manifest size is invalid" }
        val root = JSONObject(raw)
        val expectedKeys = setOf("schema", "version", "android", "windows")
        // Uses exact set equality, so a missing key and an unexpected extra key both fail.
        require(root.keys().asSequence().toSet() == expectedKeys) { "Manifest fields are invalid" }
        require(root.getInt("schema") == 1) { "Manifest schema is unsupported" }
        val version = root.getString("version")
        require(versionPattern.matches(version)) { "Release version is invalid" }
        val android = root.getJSONObject("android")
        val windows = root.getJSONObject("windows")
        val androidKeys = setOf("versionCode", "url", "sha256", "sizeBytes")
        val windowsKeys = androidKeys - "versionCode"
        require(android.keys().asSequence().toSet() == androidKeys) { "Android artifact fields are invalid" }
        require(windows.keys().asSequence().toSet() == windowsKeys) { "Windows artifact fields are invalid" }
        val versionCode = android.getLong("versionCode")
        require(versionCode > 0) { "Android version code is invalid" }
        return UpdateManifest(
            version = version,
            androidVersionCode = versionCode,
            android = android.artifact(),
            windows = windows.artifact(),
        )
    }

    private fun JSONObject.artifact() = validateArtifact(
        getString("url"),
        getString("sha256"),
        getLong("sizeBytes"),
    )

    @Throws(URISyntaxException::class)
    fun validateArtifact(url: String, sha256: String, size: Long): UpdateArtifact {
        val uri = URI(url)
        // A URI without a path gives an empty string here, which the pattern below rejects.
        val path = uri.rawPath.orEmpty()
        // Requires /v7/ plus one segment of 1 to 120 characters that starts with a letter or
        // digit; /v7/app-1.2.3.apk passes, while /v7/a/b or an encoded %2F fails.
        val trustedReleasePath = path.matches(
            Regex("""/v7/[A-Za-z0-9][A-Za-z0-9._-]{0,119}""")
        )
        // Port -1 means no port was given, so only the default or an explicit 443 passes.
        require(
            uri.isAbsolute &&
                uri.scheme.equals("https", ignoreCase = true) &&
                uri.host?.equals("updates.example", ignoreCase = true) == true &&
                (uri.port == -1 || uri.port == 443) &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                trustedReleasePath,
        ) { "Artifact URL is outside the trusted release path" }
        require(sha256.matches(hashPattern)) { "Artifact SHA-256 is invalid" }
        require(size in 1..ARTIFACT_LIMIT) { "Artifact size is invalid" }
        // Stores the digest lowercased, so mixed-case input ends up in one form.
        return UpdateArtifact(url, sha256.lowercase(), size)
    }
}
