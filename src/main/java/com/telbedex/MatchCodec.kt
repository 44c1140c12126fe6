/*
 * Converts a SavedMatch to a JSON string and back; decode falls back to defaults field by field,
 * and to a fresh SavedMatch on null input or when the whole parse fails.
 */
package com.telbedex

import org.json.JSONArray
import org.json.JSONObject

object MatchCodec {
    fun encode(saved: SavedMatch): String {
        val state = saved.state
        // Enums are stored by name, so decode drops entries whose stored names no longer match a
        // constant.
        val results = JSONArray(); state.results.forEach { results.put(JSONObject().put("round", it.round).put("side", it.side.name).put("outcome", it.outcome.name)) }
        return JSONObject().put("enabled", saved.enabled).put("side", state.side.name).put("startingRound", state.startingRound)
            .put("overtime", state.overtimeEnabled).put("pistolLabel", state.pistolRoundLabel).put("currentRound", state.currentRound)
            .put("roundState", state.roundState.name).put("results", results).toString()
    }
    fun decode(raw: String?): SavedMatch = if (raw == null) SavedMatch() else runCatching {
        val json = JSONObject(raw); val arr = json.optJSONArray("results") ?: JSONArray()
        // Each result is parsed on its own, so an entry with a bad enum name or a round outside
        // 1..9999 is dropped without failing the whole decode.
        val parsed = (0 until arr.length()).mapNotNull { i -> runCatching { val o = arr.getJSONObject(i); val r = o.getInt("round"); if (r !in 1..9999) null else RoundResult(r, TeamSide.valueOf(o.getString("side")), RoundOutcome.valueOf(o.getString("outcome"))) }.getOrNull() }
        val startingRound = json.optInt("startingRound", 1).coerceIn(1, 24)
        // currentRound defaults to the starting round, and distinctBy keeps only the first result
        // for each round.
        SavedMatch(json.optBoolean("enabled"), MatchState(runCatching { TeamSide.valueOf(json.optString("side")) }.getOrDefault(TeamSide.ATTACK), startingRound, json.optBoolean("overtime"), json.optBoolean("pistolLabel"), json.optInt("currentRound", startingRound).coerceIn(1, 9999), runCatching { RoundState.valueOf(json.optString("roundState")) }.getOrDefault(RoundState.READY), parsed.distinctBy { it.round }))
    }.getOrElse { SavedMatch() }
}
