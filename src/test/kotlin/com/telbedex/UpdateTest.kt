/*
 * Runs the app under Robolectric against a release server process that each test starts and @After
 * destroys, driving it through SpikeHost taps and waits on visible texts. The first test grants
 * install permission and expects an ACTION_VIEW intent for the cached APK. The second refuses
 * permission once, then grants it against a tampered file and expects a SHA-256 failure.
 */
package com.telbedex

import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var server: Process? = null

    // The release server stand-in on 127.0.0.1:443, serving two release files made here.
    private fun serve(vararg extra: String) {
        val dir = File("target/release-files").apply { mkdirs() }
        val apk = File(dir, "app-1.1.0.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val zip = File(dir, "companion-1.1.0.zip").apply { writeBytes(ByteArray(300) { 7 }) }
        // Arguments are DIR, version, version code, the android file and the windows file; extra
        // flags such as --tamper land after them, where ReleaseServer reads its sixth argument.
        server = ProcessBuilder("java", "stubs/release/ReleaseServer.java", "target/release", "1.1.0", "2", apk.path, zip.path, *extra)
            .redirectErrorStream(true).start()
        // ReleaseServer prints its first line only after server.start(), so reading it holds the
        // test until HTTPS is listening.
        server!!.inputStream.bufferedReader().readLine()
    }

    @After
    fun stop() { server?.destroy(); server?.waitFor() }

    @Test
    fun aNewerReleaseIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        serve()
        val host = SpikeHost().start()
        host.until { "Update available" in host.texts() }
        assertTrue(host.texts().any { it.startsWith("1.1.0\n") && it.contains("sha256:8026e5c9") })
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        host.tap("Install").until { host.startedIntent() != null }
        val installer = host.startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.telbedex.fileprovider/updates/app-1.1.0.apk", installer.data.toString())
        assertTrue("SHA-256 совпал; открыт системный установщик" in host.texts())
        assertEquals(5000L, File(host.activity.cacheDir, "updates/app-1.1.0.apk").length())
    }

    @Test
    fun aTamperedFileIsRefusedAndARefusedInstallPermissionDropsTheDownload() {
        // The manifest keeps the real hash while the served APK has the low bit of its first byte
        // flipped.
        serve("--tamper")
        val host = SpikeHost().start()
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(false)
        host.until { "Update available" in host.texts() }.tap("Install").answer(false)
        assertTrue("Разрешение на установку не предоставлено" in host.texts())
        host.tap("↑").until { "Update available" in host.texts() }.tap("Install").answer(true)
        host.until { "Загрузка обновления не удалась" in host.texts() }
        assertTrue(host.texts().any { it.contains("Установка отменена: Downloaded artifact SHA-256 does not match manifest") })
    }
}
