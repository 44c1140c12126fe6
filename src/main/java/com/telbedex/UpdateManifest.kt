package com.telbedex

/**
 * Parsed release manifest; each artifact has already passed validateArtifact.
 */
internal data class UpdateManifest(
    val version: String,
    val androidVersionCode: Long,
    val android: UpdateArtifact,
    val windows: UpdateArtifact,
)
