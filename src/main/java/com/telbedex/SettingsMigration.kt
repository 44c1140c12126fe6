/*
 * Upgrades a stored settings map to schema version 3 and converts activation modes and per-role
 * voice alias lists to and from storage; aliases reads the JSON object that encodeAliases writes,
 * and both keep at most 12 aliases per role.
 */
package com.telbedex

import org.json.JSONObject

object SettingsMigration {
    const val CURRENT_VERSION = 3

    /**
     * A missing version counts as 0, so unversioned maps always migrate.
     */
    fun needsMigration(version: Int?): Boolean = (version ?: 0) < CURRENT_VERSION

    fun migrate(values: Map<String, Any?>): Map<String, Any?> {
        val migrated = values.toMutableMap()
        // putIfAbsent keeps values already stored; a non-Int version also reads as null.
        if (needsMigration(values["schema_version"] as? Int)) {
            migrated.putIfAbsent("activation_mode", ActivationMode.PTT.name)
            migrated.putIfAbsent("voice_aliases", encodeAliases(VoiceAliases.defaults(values["phrase"] as? String ?: "тик")))
            migrated["schema_version"] = CURRENT_VERSION
        }
        return migrated
    }

    /**
     * Null or unknown names fall back to PTT because valueOf throws on them.
     */
    fun activationMode(raw: String?): ActivationMode = runCatching {
        ActivationMode.valueOf(raw.orEmpty())
    }.getOrDefault(ActivationMode.PTT)

    // Stored aliases override the defaults per key; unknown keys are ignored, malformed JSON falls back to defaults.
    fun aliases(raw: String?, spikePhrase: String): Map<String, List<String>> {
        if (raw.isNullOrBlank()) return VoiceAliases.defaults(spikePhrase)
        return runCatching {
            val root = JSONObject(raw)
            VoiceAliases.defaults(spikePhrase).mapValues { (role, defaults) ->
                val values = root.optJSONArray(role) ?: return@mapValues defaults
                (0 until values.length()).mapNotNull { index -> values.optString(index).trim().takeIf(String::isNotBlank) }.take(12)
            }
        }.getOrDefault(VoiceAliases.defaults(spikePhrase))
    }

    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""

    /**
     * Keys follow the default role order, absent roles become empty arrays, and each alias is cut
     * to 64 characters.
     */
    fun encodeAliases(aliases: Map<String, List<String>>): String =
        VoiceAliases.defaults().keys.joinToString(prefix = "{", postfix = "}") { role ->
            val values = aliases[role].orEmpty().map(String::trim).filter(String::isNotBlank).take(12).map { it.take(64) }
            "${quote(role)}:${values.joinToString(prefix = "[", postfix = "]") { quote(it) }}"
        }
}
