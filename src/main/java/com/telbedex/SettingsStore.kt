/*
 * Persists timer settings and a saved match in the preferences DataStore reached through
 * context.dataStore. Collecting settings first opens an edit that runs SettingsMigration when
 * needsMigration rejects the stored schema version. It then maps each snapshot to TimerSettings,
 * filling defaults for absent keys. update rebuilds the same defaults, applies the caller's
 * change, and writes every field back with clamping and the current version. The match state is
 * kept separately as a single string encoded by MatchCodec.
 */
package com.telbedex

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class SettingsStore(private val context: Context) {
    // Older stored schemas are migrated before the first settings value is read.
    val settings: Flow<TimerSettings> = context.dataStore.data
        .onStart { context.dataStore.edit { prefs ->
            if (SettingsMigration.needsMigration(prefs[Keys.version])) {
                // migrate receives every stored preference keyed by its plain name string; the
                // casts below throw unless it returns a String for both text keys and an Int for
                // schema_version.
                val migrated = SettingsMigration.migrate(prefs.asMap().mapKeys { it.key.name })
                prefs[Keys.activation] = migrated["activation_mode"] as String
                prefs[Keys.aliases] = migrated["voice_aliases"] as String
                prefs[Keys.version] = migrated["schema_version"] as Int
            }
        } }
        .map {
            TimerSettings(
                duration = it[Keys.duration] ?: 43,
                phrase = it[Keys.phrase] ?: "тик",
                language = it[Keys.language] ?: "ru",
                sound = it[Keys.sound] ?: true,
                vibration = it[Keys.vibration] ?: true,
                scheme = it[Keys.scheme] ?: "standard",
                largeDigits = it[Keys.large] ?: true,
                activationMode = SettingsMigration.activationMode(it[Keys.activation]),
                aliases = SettingsMigration.aliases(it[Keys.aliases], it[Keys.phrase] ?: "тик")
            )
        }

    /**
     * MatchCodec.decode receives null when no match has been saved yet.
     */
    val match: Flow<SavedMatch> = context.dataStore.data.map { MatchCodec.decode(it[Keys.match]) }

    suspend fun saveMatch(saved: SavedMatch) {
        context.dataStore.edit { it[Keys.match] = MatchCodec.encode(saved) }
    }

    suspend fun update(change: (TimerSettings) -> TimerSettings) {
        // These defaults must match those in the settings mapping, or change would see different
        // values than collectors do.
        context.dataStore.edit { prefs ->
            val old = TimerSettings(
                prefs[Keys.duration] ?: 43,
                prefs[Keys.phrase] ?: "тик",
                prefs[Keys.language] ?: "ru",
                prefs[Keys.sound] ?: true,
                prefs[Keys.vibration] ?: true,
                prefs[Keys.scheme] ?: "standard",
                prefs[Keys.large] ?: true,
                SettingsMigration.activationMode(prefs[Keys.activation]),
                SettingsMigration.aliases(prefs[Keys.aliases], prefs[Keys.phrase] ?: "тик")
            )
            val new = change(old)
            // A changed phrase with untouched aliases replaces the old phrase in the "spike" aliases.
            val fullNew = if (new.phrase != old.phrase && new.aliases == old.aliases) {
                // Only the "spike" entry is replaced; other alias groups are kept. Example: old
                // phrase "тик", spike ["тик","бум"], new phrase "так" gives spike ["так","бум"].
                new.copy(aliases = new.aliases + ("spike" to (listOf(new.phrase) + old.aliases["spike"].orEmpty().filterNot { it == old.phrase }).distinct()))
            } else new
            // Stored values are normalised: duration 25 becomes 30 and 90 becomes 60, the phrase
            // is cut to 32 characters, and any language other than "en" is stored as "ru".
            prefs[Keys.duration] = fullNew.duration.coerceIn(30, 60)
            prefs[Keys.phrase] = fullNew.phrase.take(32)
            prefs[Keys.language] = if (fullNew.language == "en") "en" else "ru"
            prefs[Keys.sound] = fullNew.sound
            prefs[Keys.vibration] = fullNew.vibration
            prefs[Keys.scheme] = fullNew.scheme
            prefs[Keys.large] = fullNew.largeDigits
            prefs[Keys.activation] = fullNew.activationMode.name
            prefs[Keys.aliases] = SettingsMigration.encodeAliases(fullNew.aliases)
            // Writing the current version on every update records the stored schema as current for
            // the next needsMigration check.
            prefs[Keys.version] = SettingsMigration.CURRENT_VERSION
        }
    }

    /**
     * These key names are also the strings the migration step reads its results by, so a rename
     * must be matched there.
     */
    private object Keys {
        val duration = intPreferencesKey("duration")
        val phrase = stringPreferencesKey("phrase")
        val language = stringPreferencesKey("language")
        val sound = booleanPreferencesKey("sound")
        val vibration = booleanPreferencesKey("vibration")
        val scheme = stringPreferencesKey("scheme")
        val large = booleanPreferencesKey("large_digits")
        val activation = stringPreferencesKey("activation_mode")
        val version = intPreferencesKey("schema_version")
        val aliases = stringPreferencesKey("voice_aliases")
        val match = stringPreferencesKey("match_state")
    }
}
