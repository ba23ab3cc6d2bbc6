package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.util.redactSensitiveText
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

class StreamRepository {
    companion object

    fun loadXtreamSeriesEpisodes(seriesInfoUrl: String): List<SeriesEpisode> {
        val url = seriesInfoUrl.toHttpUrlOrNull() ?: return emptyList()
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        // Episode URLs embed these credentials, so without both no episode can be played.
        if (username.isBlank() || password.isBlank()) return emptyList()

        // A failed download or invalid JSON is logged with sensitive text redacted and gives an
        // empty list.
        val root = runCatching {
            JSONObject(downloadText(seriesInfoUrl).content)
        }.onFailure { error ->
            println("Failed to resolve Xtream series episode ${redactSensitiveText(error.message.orEmpty())}")
        }.getOrNull() ?: return emptyList()
        val episodes = root.optJSONObject("episodes") ?: return emptyList()
        val baseUri = normalizedBaseUri(seriesInfoUrl)
        val result = mutableListOf<SeriesEpisode>()
        episodes.keys().asSequence().sortedWith(seasonKeyComparator()).forEach { seasonKey ->
            val episodeArray = episodes.optJSONArray(seasonKey) ?: return@forEach
            for (index in 0 until episodeArray.length()) {
                val episode = episodeArray.optJSONObject(index) ?: continue
                val episodeId = episode.optString("id")
                    .ifBlank { episode.optString("episode_id") }
                    .ifBlank { episode.optString("stream_id") }
                if (episodeId.isBlank()) continue
                val extension = episode.optString("container_extension")
                    .ifBlank { episode.optString("containerExtension") }
                    .ifBlank { "mp4" }
                // When episode_num is missing, the 1-based position in the season array is used.
                val episodeNumber = episode.optInt("episode_num", index + 1)
                val title = episode.optString("title")
                    .ifBlank { episode.optString("name") }
                    .ifBlank { "Episode $episodeNumber" }
                result += SeriesEpisode(
                    season = seasonKey.ifBlank { "1" },
                    number = episodeNumber,
                    title = title,
                    streamUrl = xtreamSeriesEpisodeUrl(baseUri, username, password, episodeId, extension)
                )
            }
        }
        return result
    }

    /**
     * Numeric season keys sort first by value, so "2" comes before "10"; other keys follow,
     * compared case-insensitively.
     */
    private fun seasonKeyComparator(): Comparator<String> = Comparator { left, right ->
        val leftNumber = left.toIntOrNull()
        val rightNumber = right.toIntOrNull()
        when {
            leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> left.compareTo(right, ignoreCase = true)
        }
    }

    private fun streamIdFromUrl(url: String): String? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        val path = httpUrl.encodedPath
        // Takes the numeric id from /live/user/pass/123.ts; otherwise it falls back to the last
        // path segment when that is all digits.
        return Regex("""/live/[^/]+/[^/]+/(\d+)(?:\.[^/.]+)?$""").find(path)?.groupValues?.getOrNull(1)
            ?: path.substringAfterLast('/').substringBefore('.').takeIf { value -> value.all { it.isDigit() } }
    }

    private fun fetchXtreamEpgListings(
        url: String,
        channel: ChannelFavouriteRow,
        userAgent: String?
    ): List<EpgProgrammeEntity> {
        val listings = loadXtreamEpgListings(url, userAgent)
        val now = System.currentTimeMillis()
        val result = mutableListOf<EpgProgrammeEntity>()
        for (index in 0 until listings.length()) {
            val programme = listings.optJSONObject(index) ?: continue
            // A programme missing any usable start or stop time is skipped.
            val start = xtreamEpgMillis(programme.optString("start_timestamp").takeIf { it.isNotBlank() }
                ?: programme.optString("start").takeIf { it.isNotBlank() }
                ?: programme.optString("start_time").takeIf { it.isNotBlank() }) ?: continue
            val stop = xtreamEpgMillis(programme.optString("stop_timestamp").takeIf { it.isNotBlank() }
                ?: programme.optString("end_timestamp").takeIf { it.isNotBlank() }
                ?: programme.optString("stop").takeIf { it.isNotBlank() }
                ?: programme.optString("end").takeIf { it.isNotBlank() }) ?: continue
            // Programmes with a provider archive are kept for 14 days (1_209_600_000 ms) after
            // they end, so catch-up can still list them.
            val retainForFourteenDayCatchUp = hasProviderArchive(programme) && stop >= now - 14L * 24L * 60L * 60L * 1000L
            // Every other programme that has already ended is dropped.
            if (stop <= now && !retainForFourteenDayCatchUp) continue
            result += EpgProgrammeEntity(
                playlistId = channel.playlistId,
                channelTvgId = channel.tvgId?.takeIf { it.isNotBlank() } ?: channel.tvgName?.takeIf { it.isNotBlank() } ?: channel.name,
                channelName = channel.tvgName?.takeIf { it.isNotBlank() } ?: channel.name,
                title = decodeXtreamText(programme.optString("title")).ifBlank { "Programme" },
                description = decodeXtreamText(programme.optString("description")).ifBlank { null },
                startTime = start,
                endTime = stop
            )
        }
        return result
    }

    fun loadXtreamEpgListings(url: String, userAgent: String?): JSONArray {
        // Download or JSON errors are not caught here and reach the caller.
        val root = JSONObject(downloadText(url, userAgent).content)
        // Falls back through the known list keys and gives an empty array when none is present.
        return root.optJSONArray("epg_listings")
            ?: root.optJSONArray("epg_list")
            ?: root.optJSONArray("listings")
            ?: JSONArray()
    }

    fun xtreamEpgMillis(value: String?): Long? {
        val raw = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Values above 10_000_000_000 are taken as milliseconds, smaller ones as seconds;
        // 1_700_000_000 becomes 1_700_000_000_000 ms.
        raw.toLongOrNull()?.let { timestamp -> return if (timestamp > 10_000_000_000L) timestamp else timestamp * 1000L }
        // SimpleDateFormat's Z expects offsets like +0100, so a trailing +01:00 is rewritten
        // without the colon.
        val normalized = raw.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmmssZ",
            "yyyyMMddHHmmss"
        )
        patterns.forEach { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Patterns without an offset are read in the device's default time zone.
                    if (!pattern.contains("Z")) {
                        timeZone = TimeZone.getDefault()
                    }
                }.parse(normalized)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun decodeXtreamText(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        // Text that fails Base64 decoding is returned trimmed but otherwise unchanged.
        return runCatching {
            String(Base64.getDecoder().decode(raw), Charsets.UTF_8)
        }.getOrDefault(raw)
    }

    private suspend fun importEpgIfAvailable(playlistId: Long, epgUrl: String?) {
        val cleanEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            fetchAndParseEpg(cleanEpgUrl, playlistId) { batch ->
                importEpgBatch(batch)
            }
        }
        // EPG import is best-effort; failures are ignored.
    }

}
