/*
 * Fetches the update manifest and downloads artifacts over HTTPS into the app cache. fetchManifest
 * reads at most 16 KiB and hands the text to UpdateManifestParser. download runs validateArtifact
 * again, takes a filename from the URL, and has downloadVerified fill a uniquely named partial
 * file over up to three attempts before moving it onto the final name. Both paths open connections
 * through httpsConnection, which refuses plain HTTP and redirects; every call blocks on network
 * I/O.
 */
package com.telbedex

import android.content.Context
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random
import org.json.JSONException

internal object UpdateService {
    private const val MANIFEST_URL = "https://updates.example/v7/update.json"
    private const val MAX_MANIFEST_BYTES = 16 * 1024
    /**
     * Equals ARTIFACT_LIMIT in the parser, so the early check in download and validateArtifact
     * accept the same range.
     */
    private const val MAX_ARTIFACT_BYTES = 300_000_000L
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun fetchManifest(): UpdateManifest {
        val connection = httpsConnection(MANIFEST_URL)
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Reading responseCode sends the request; because redirects are off, a 3xx also lands
            // here and is rejected.
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw IOException("Update service returned HTTP $status")
            }
            val declared = connection.contentLengthLong
            // A value of -1 means the length is unknown, as with chunked responses. A declared
            // length above 16,384 fails before reading. Note that require throws
            // IllegalArgumentException, not IOException.
            require(declared in -1L..MAX_MANIFEST_BYTES) {
                "Update manifest is too large"
            }
            val body = connection.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(2048)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checks the running total before each write. After 16,000 bytes, a
                        // 2,048-byte read would make 18,048, which exceeds 16,384 and fails.
                        require(output.size() + read <= MAX_MANIFEST_BYTES) {
                            "Update manifest is too large"
                        }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
            // The parser checks the decoded text's size and structure again.
            return UpdateManifestParser.parse(body.toString(Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class, URISyntaxException::class)
    fun download(context: Context, artifact: UpdateArtifact): File {
        // This is an early size check. The checked copy returned next is the one used from here
        // on, and it carries the lowercased digest.
        require(artifact.sizeBytes in 1..MAX_ARTIFACT_BYTES) { "Artifact size is invalid" }
        val checked = UpdateManifestParser.validateArtifact(
            artifact.url,
            artifact.sha256,
            artifact.sizeBytes,
        )
        // validateArtifact has already limited the path to /v7/<segment>, so this yields that
        // final segment.
        val filename = URL(checked.url).path.substringAfterLast('/')
        require(filename.matches(Regex("[A-Za-z0-9._-]{1,120}"))) { "Artifact filename is invalid" }
        val directory = File(context.cacheDir, "updates")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Cannot create update cache")
        }
        // Canonicalizing resolves symlinks and dot segments, so the check below holds only when
        // the file sits directly inside the update cache.
        val destination = File(directory, filename).canonicalFile
        require(destination.parentFile == directory.canonicalFile) {
            "Artifact path escaped the update cache"
        }
        // The dot prefix and random UUID give each call its own partial file, so concurrent
        // downloads of the same name never write the same file.
        val partial = File(directory, ".$filename.${UUID.randomUUID()}.part")
        return try {
            downloadVerified(checked, partial)
            try {
                // The atomic rename replaces any existing file, so the final name holds either the
                // old file or a complete new one.
                Files.move(
                    partial.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback is used when the filesystem cannot rename atomically, and the
                // replacement is then not atomic.
                Files.move(
                    partial.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            destination
        } finally {
            // Runs on success too, where the file has already been moved away and the delete does
            // nothing.
            partial.delete()
        }
    }

    private fun downloadVerified(artifact: UpdateArtifact, destination: File) {
        // Keeps the last exception to rethrow after the third failure. Only IOException is
        // retried; other exceptions, including InterruptedException from the sleep, leave at once.
        var lastFailure: IOException? = null
        repeat(3) { attempt ->
            try {
                val connection = httpsConnection(artifact.url)
                try {
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    val status = connection.responseCode
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw IOException("Download service returned HTTP $status")
                    }
                    val declared = connection.contentLengthLong
                    // An unknown length (-1) is allowed, and the expected size and digest go to
                    // UpdateArtifactVerifier.copyAndVerify.
                    if (declared != -1L && declared != artifact.sizeBytes) {
                        throw IOException("Artifact length does not match manifest")
                    }
                    // FileOutputStream truncates the file, so each attempt starts from empty.
                    connection.inputStream.use { input ->
                        BufferedOutputStream(
                            FileOutputStream(destination),
                            8192,
                        ).use { output ->
                            UpdateArtifactVerifier.copyAndVerify(
                                input,
                                output,
                                artifact.sizeBytes,
                                artifact.sha256,
                            )
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // Returns from downloadVerified itself, which ends the retries after the first
                // success.
                return
            } catch (exception: IOException) {
                lastFailure = exception
                // Removes partial data before any retry or the final throw.
                destination.delete()
                // The third failure skips the sleep and falls through to the throw below. Earlier
                // failures wait 750 to 1100 ms after attempt 0 and 1500 to 1850 ms after attempt
                // 1.
                if (attempt == 2) return@repeat
                // Exponential backoff with random jitter before the next attempt
                Thread.sleep((750L shl attempt) + (0..350).random(Random))
            }
        }
        throw lastFailure ?: IOException("Update download failed")
    }

    @Throws(IOException::class)
    private fun httpsConnection(rawUrl: String): HttpsURLConnection {
        // A non-HTTPS URL produces a connection that fails this cast and becomes an IOException.
        val connection = URL(rawUrl).openConnection() as? HttpsURLConnection
            ?: throw IOException("HTTPS is required for updates")
        // With redirects off, a 3xx cannot send the request to another URL; the callers reject it
        // as a non-200 status.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        // The read timeout applies to each blocking read, not to the whole transfer.
        connection.readTimeout = READ_TIMEOUT_MS
        return connection
    }
}
