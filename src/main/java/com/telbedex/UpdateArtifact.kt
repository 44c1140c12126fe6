/*
 * Describes one update file by location, expected SHA-256 and byte size.
 */
package com.telbedex

data class UpdateArtifact(val url: String, val sha256: String, val sizeBytes: Long)
