/*
 * Builds replay links in the Xtream timeshift form and reads a channel's archive flag from
 * provider JSON. The URL builder takes the credentials and stream id from the query of an existing
 * API URL. It then swaps that URL's last path segment for the timeshift path.
 */
package com.dorbeza.player.data.repository

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

const val REPLAY_GUIDE_DAYS = 14

/**
 * Accepts "1" or "true" in any letter case. A missing key reads as an empty string and gives
 * false.
 */
fun JSONObject.hasProviderArchive(): Boolean =
    optString("has_archive") == "1" || optString("has_archive").equals("true", ignoreCase = true)

/** Xtream timeshift path: /timeshift/{user}/{pass}/{minutes}/{yyyy-MM-dd}:{HH-mm}/{stream}.ts */
fun buildXtreamReplayUrl(epgUrl: String, providerStart: String, startMs: Long, endMs: Long): String? {
    val api = epgUrl.toHttpUrlOrNull() ?: return null
    val username = api.queryParameter("username")?.takeIf { it.isNotBlank() } ?: return null
    val password = api.queryParameter("password")?.takeIf { it.isNotBlank() } ?: return null
    val streamId = api.queryParameter("stream_id")?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) } ?: return null
    // The date must be followed by a space, T or colon, then hour and minute joined by a colon or
    // dash. Optional seconds are accepted but dropped from the output.
    val match = Regex("""^(\d{4}-\d{2}-\d{2})[ T:](\d{2})[:-](\d{2})(?::\d{2})?$""")
        .matchEntire(providerStart.trim()) ?: return null
    val durationMs = endMs - startMs
    // Rejects zero or negative durations and anything longer than 24 hours.
    if (durationMs !in 1L..86_400_000L) return null
    // Rounds up to whole minutes: 90_000 ms gives (90_000 + 59_999) / 60_000 = 2.
    val minutes = (durationMs + 59_999L) / 60_000L
    // The query is cleared so the credentials appear only as path segments, and the final path
    // segment of the API URL is removed before the timeshift segments are added.
    return api.newBuilder()
        .query(null)
        .removePathSegment(api.pathSize - 1)
        .addPathSegments("timeshift")
        .addPathSegment(username)
        .addPathSegment(password)
        .addPathSegment(minutes.toString())
        .addPathSegment("${match.groupValues[1]}:${match.groupValues[2]}-${match.groupValues[3]}")
        .addPathSegment("$streamId.ts")
        .build()
        .toString()
}
