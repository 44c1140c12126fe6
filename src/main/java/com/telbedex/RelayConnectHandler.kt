package com.telbedex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** Scan QR: the scanned text goes to onScanned; the camera permission is asked for first. */
class RelayConnectHandler(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val qrResultHandler: MutableState<(String) -> Unit>,
    private val qrLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) : ((String) -> Unit) -> Unit {
    override fun invoke(onScanned: (String) -> Unit) {
        qrResultHandler.value = onScanned
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            qrLauncher.launch(scanOptions())
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    companion object {
        /** The scanner screen's options, also used once the camera permission is granted. */
        fun scanOptions(): ScanOptions = ScanOptions().setPrompt("Scan the companion's QR code")
    }
}
