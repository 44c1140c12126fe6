/*
 * Carries a parsed release version, Android version code and both platform artifacts.
 */
package com.telbedex

data class UpdateManifest(
    val version: String,
    val androidVersionCode: Long,
    val android: UpdateArtifact,
    val windows: UpdateArtifact,
)
