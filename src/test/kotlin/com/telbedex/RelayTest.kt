/*
 * End-to-end relay tests against a companion process. Building the test instance starts the
 * process, blocks until it prints a line starting with "QR: ", and then copies its remaining
 * output into a shared list from a daemon thread. The tests send lines to the companion's stdin
 * and watch both the app state and that output. One test pairs through the scanned QR, runs
 * commands and survives a dropped link. The other types wrong credentials and checks the resulting
 * messages.
 */
package com.telbedex

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    // The PC companion stand-in, in the "spike" network namespace that scripts/netns.sh makes.
    private val companion = ProcessBuilder("ip", "netns", "exec", "spike", "java", "stubs/companion/Companion.java", "10.77.0.2")
        .redirectErrorStream(true).start()
    /**
     * This reader is shared: the QR scan below consumes lines up to the QR line, and the
     * background thread reads everything after it.
     */
    private val output = companion.inputStream.bufferedReader()
    /**
     * Blocks the constructor until the companion prints its QR line, and throws if the output ends
     * first.
     */
    private val qr = generateSequence { output.readLine() }.first { it.startsWith("QR: ") }.removePrefix("QR: ")
    /**
     * Both the collector thread and the test's checks lock the list, which keeps reads from racing
     * with appends. As a daemon, the thread does not keep the JVM alive.
     */
    private val lines = mutableListOf<String>().also { seen ->
        Thread { output.forEachLine { synchronized(seen) { seen += it } } }.apply { isDaemon = true }.start()
    }

    /**
     * Writes one line to the companion's stdin and flushes it, so the line arrives immediately.
     */
    private fun type(line: String) = companion.outputStream.run { write("$line\n".toByteArray()); flush() }

    @After
    fun stop() { companion.destroy() }

    @Test
    fun pairedByQrThePcPhrasesRunCommandsAndADroppedLinkResumes() {
        // answer(true) grants the pending permission request before the payload is scanned.
        val host = SpikeHost().start().tap("Relay").tap("Scan QR").answer(true).scan(qr).tap("Connect")
        host.until { "Relay connected" in host.texts() }
        assertTrue("Подключено — звук передаётся" in host.texts())
        type("старт")
        host.until { host.state.matchEnabled }
        assertTrue(host.state.matchEnabled)
        // The "drop" line breaks the link. The test waits for the companion to print "resumed" and
        // then lets one real second pass before sending the next command.
        type("drop")
        host.until { synchronized(lines) { "resumed" in lines } }.settle(1000, realTime = true)
        type("раунд")
        host.until { host.state.match.roundState == RoundState.ROUND_ACTIVE }
        type("тик")
        host.until { host.state.phase == Phase.RUNNING }
        // Once the spike phrase arrives, the timer is running and the match round has moved to
        // SPIKE_TIMER.
        assertEquals(RoundState.SPIKE_TIMER, host.state.match.roundState)
        host.tap("STOP")
        assertTrue("Отключено" in host.texts())
    }

    @Test
    fun aWrongCodeEndsThePairingAndAWrongFingerprintSaysSo() {
        val pairing = RelayQrPayload.parse(qr)
        val host = SpikeHost().start().tap("Relay").type("Host", pairing.host).type("Port", "${pairing.port}")
            .type("Code", "x".repeat(32)).type("Fingerprint", pairing.fingerprint).tap("Connect")
        val rejected = "Пара отклонена или остановлена. Создай новую пару на ПК"
        host.until { rejected in host.texts() }
        assertTrue(rejected in host.texts())
        // With the correct code and a fingerprint of all zeros, the message must include the
        // fingerprint mismatch inside a reconnect countdown, so this failure is retried where a
        // wrong code is not.
        host.type("Code", pairing.code).type("Fingerprint", "0".repeat(64)).tap("Connect")
        host.until { host.texts().any { it.contains("TLS fingerprint не совпал") } }
        assertTrue(host.texts().any { it.startsWith("Переподключение через") && it.contains("TLS fingerprint не совпал") })
    }
}
