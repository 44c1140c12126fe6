package com.telbedex

/**
 * OTA продолжается только после явного explicit user action.
 */
object UpdateFlowPolicy {
    fun newerManifest(installedVersionCode: Long, manifest: UpdateManifest): UpdateManifest? =
        manifest.takeIf { it.androidVersionCode > installedVersionCode }

    fun mayDownload(consent: UpdateConsent): Boolean = consent == UpdateConsent.CONFIRMED
}
