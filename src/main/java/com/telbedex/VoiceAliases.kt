/*
 * Defines voice command keys with default Russian, English and Chinese trigger phrases, and maps
 * spoken text to a command by comparing normalized forms. defaults builds the command-to-phrases
 * map, match resolves one utterance against such a map, and collisions lists the phrases that
 * would make match return null.
 */
package com.telbedex

object VoiceAliases {
    const val START_MATCH = "start_match"
    const val SET_ROUND_PREFIX = "set_round_"
    const val ATTACK = "attack"
    const val DEFENSE = "defense"
    const val START_ROUND = "start_round"
    const val PISTOL_ROUND = "pistol_round"
    const val SPIKE = "spike"
    const val WIN = "win"
    const val LOSS = "loss"
    const val CANCEL = "cancel"
    const val RESET = "reset"
    const val OVERTIME_ON = "overtime_on"
    const val OVERTIME_OFF = "overtime_off"

    // Strips everything except letters and digits
    private val normalize = Regex("[^\\p{L}\\p{N}]+")

    /**
     * spikePhrase goes first in the SPIKE list, so with the default value that list holds "тик"
     * twice, which matching tolerates.
     */
    fun defaults(spikePhrase: String = "тик"): Map<String, List<String>> {
        val map = linkedMapOf<String, List<String>>(
            START_MATCH to listOf("старт", "начать матч", "start match", "start"),
            ATTACK to listOf("мы атака", "атака", "attack", "we attack"),
            DEFENSE to listOf("мы защита", "защита", "defense", "we defend"),
            START_ROUND to listOf("начать раунд", "раунд", "start round"),
            PISTOL_ROUND to listOf("пистолетка", "pistol round"),
            SPIKE to listOf(spikePhrase, "тик", "tick"),
            WIN to listOf("победа", "win", "we won"),
            LOSS to listOf("поражение", "loss", "we lost"),
            CANCEL to listOf("отмена", "cancel", "отбой"),
            RESET to listOf("сброс", "reset"),
            OVERTIME_ON to listOf("включи overtime", "overtime on", "加时开"),
            OVERTIME_OFF to listOf("выключи overtime", "overtime off", "加时关")
        )
        // Adds 24 keys, set_round_1 to set_round_24, so "round 7" maps to set_round_7.
        for (round in 1..24) {
            map["$SET_ROUND_PREFIX$round"] = listOf("раунд $round", "round $round")
        }
        return map
    }

    /**
     * Example: " Start-Match! " becomes "startmatch", which equals the canonical form of "start
     * match".
     */
    fun canonical(phrase: String): String =
        phrase.trim().lowercase().replace(normalize, "")

    // Returns the command only when exactly one command has a matching phrase
    fun match(text: String?, commands: Map<String, List<String>>): String? {
        val target = canonical(text ?: return null)
        if (target.isBlank()) return null
        // Phrases are canonicalized on every call, and if two commands share the phrase,
        // singleOrNull returns null instead of picking one.
        return commands.filterValues { phrases -> phrases.any { canonical(it) == target } }
            .keys
            .singleOrNull()
    }

    // Normalized phrases that are claimed by more than one command
    fun collisions(commands: Map<String, List<String>>): Set<String> {
        // A command's repeated phrases are reduced to one here, so only different commands sharing
        // a phrase count as a collision.
        val owners = commands.flatMap { (action, phrases) ->
            phrases.map(::canonical)
                .filter(String::isNotBlank)
                .distinct()
                .map { normalized -> normalized to action }
        }.groupBy({ it.first }, { it.second })
        return owners.filterValues { it.distinct().size > 1 }.keys
    }
}
