/*
 * Checks the first screen after launch: the activity is in the foreground, the top bar and the
 * idle countdown of 43 are shown, and a failed update check after 3 s shows only a notice, with no
 * update dialog and the timer still IDLE.
 */
package com.telbedex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTopBarAndCountdownAndTheSilentUpdateCheckOpensNoDialog() {
        val host = SpikeHost().start()
        assertTrue(host.activity.foregroundActive)
        val texts = host.texts()
        assertTrue(texts.containsAll(listOf("Relay", "Match", "RESET", "SETTINGS", "43")))
        host.settle(3000)
        // The update check must fail in this environment, and the failure shows up as text on
        // screen rather than as a dialog.
        assertTrue(host.texts().any { it.contains("Проверка обновлений не удалась") })
        assertFalse(host.texts().contains("Update"))
        assertEquals(Phase.IDLE, host.state.phase)
    }
}
