/*
 * Robolectric tests for saving settings in the DataStore. They check that edits survive a restart,
 * that an out-of-range duration is clamped, that a phrase shared by several commands is flagged
 * and then matches nothing, and that a store without a schema version is migrated on its first
 * read.
 */
package com.telbedex

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun savedSettingsAreReadBackAfterARestartWithThePhraseInTheSpikeAliases() {
        val host = SpikeHost().start().tap("SETTINGS")
            .type("Duration (30-60 s)", "50").type("Phrase", "так").tap("Sound").tap("en").tap("Save")
        host.restart()
        val settings = host.state.settings
        assertEquals(50, settings.duration)
        assertEquals("так", settings.phrase)
        assertFalse(settings.sound)
        assertEquals("en", settings.language)
        // The custom phrase heads the spike aliases, followed by the English word.
        assertEquals(listOf("так", "tick"), settings.aliases[VoiceAliases.SPIKE])
        assertTrue("50" in host.texts())
        assertEquals("Модель en готова", host.state.voiceStatus)
    }

    @Test
    fun durationIsClampedAndSharedAliasesShowTheirCollision() {
        // 90 exceeds the 30–60 range and is saved as 60. The attack field is given a phrase that
        // another command already uses.
        val host = SpikeHost().start().tap("SETTINGS").type("Duration (30-60 s)", "90")
            .type(VoiceAliases.ATTACK, "мы атака, раунд")
        assertTrue("Shared by several commands: раунд" in host.texts())
        host.tap("Save")
        assertEquals(60, host.state.settings.duration)
        // A phrase claimed by several commands matches none of them, so it gives null.
        assertEquals(null, VoiceAliases.match("раунд", host.state.settings.aliases))
    }

    @Test
    fun anOlderStoreWithoutSchemaVersionIsMigratedOnFirstRead() {
        val host = SpikeHost().start()
        val store = RuntimeEnvironment.getApplication().dataStore
        // The store is cleared and only phrase and duration are written, leaving no schema_version
        // key.
        runBlocking { store.edit { it.clear(); it[stringPreferencesKey("phrase")] = "бум"; it[intPreferencesKey("duration")] = 35 } }
        host.restart()
        assertEquals(35, host.state.settings.duration)
        assertEquals(ActivationMode.PTT, host.state.settings.activationMode)
        // Migration places the old phrase first and keeps both default spike phrases after it, and
        // the mode defaults to PTT.
        assertEquals(listOf("бум", "тик", "tick"), host.state.settings.aliases[VoiceAliases.SPIKE])
        val stored = runBlocking { store.data.first() }
        // The first read writes the migration back: schema version 3 and an alias string that
        // contains the old phrase.
        assertEquals(3, stored[intPreferencesKey("schema_version")])
        assertTrue(stored[stringPreferencesKey("voice_aliases")]!!.contains("бум"))
    }
}
