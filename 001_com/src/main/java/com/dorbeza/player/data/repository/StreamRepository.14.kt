package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.util.redactSensitiveText
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository {

    /**
     * Returns an empty list when the URL does not parse, credentials are blank, the download or
     * JSON parsing fails, or there is no "episodes" object.
     */
    internal fun loadXtreamSeriesEpisodes(seriesInfoUrl: String): List<SeriesEpisode> {
        val url = seriesInfoUrl.toHttpUrlOrNull() ?: return emptyList()
        val username = url.queryParameter("username") ?: ""
        val password = url.queryParameter("password") ?: ""
        if (username.isBlank() || password.isBlank()) return emptyList()

        val root = runCatching {
            JSONObject(downloadText(seriesInfoUrl).content)
        }.onFailure { error ->
            println("Failed to resolve Xtream series episode " + redactSensitiveText(error.message ?: ""))
        }.getOrNull() ?: return emptyList()
        val episodes = root.optJSONObject("episodes") ?: return emptyList()
        val baseUri = normalizedBaseUri(seriesInfoUrl)

        return buildList {
            episodes.keys().asSequence().sortedWith(seasonKeyComparator()).forEach { seasonKey ->
                val season = episodes.optJSONArray(seasonKey) ?: return@forEach
                for (index in 0 until season.length()) {
                    val episode = season.optJSONObject(index) ?: continue
                    // The id is needed to build the playback URL, so entries with none of these
                    // fields are skipped.
                    val episodeId = episode.optString("id")
                        .ifBlank { episode.optString("episode_id") }
                        .ifBlank { episode.optString("stream_id") }
                    if (episodeId.isBlank()) continue
                    val extension = episode.optString("container_extension")
                        .ifBlank { episode.optString("containerExtension") }
                        .ifBlank { "mp4" }
                    // Without "episode_num", the 1-based position within the season is used.
                    val episodeNumber = episode.optInt("episode_num", index + 1)
                    val episodeTitle = episode.optString("title")
                        .ifBlank { episode.optString("name") }
                        .ifBlank { "Episode $episodeNumber" }
                    add(
                        SeriesEpisode(
                            seasonKey.ifBlank { "1" },
                            episodeNumber,
                            episodeTitle,
                            xtreamSeriesEpisodeUrl(baseUri, username, password, episodeId, extension)
                        )
                    )
                }
            }
        }
    }

    /**
     * Numeric season keys sort by value ("2" before "10") and come before non-numeric keys, which
     * sort alphabetically ignoring case.
     */
    private fun seasonKeyComparator(): Comparator<String> =
        Comparator { left, right ->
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
        val path = url.toHttpUrlOrNull()?.encodedPath ?: return null
        // Xtream stream paths end with a numeric stream_id, optionally followed by an extension.
        return Regex("""/live/[^/]+/[^/]+/(\d+)(?:\.[^/.]+)?$""")
            .find(path)
            ?.groupValues
            ?.getOrNull(1)
            ?: path.substringAfterLast('/').substringBefore('.').takeIf { it.all(Char::isDigit) }
    }

    private fun fetchXtreamEpgListings(
        url: String,
        channel: ChannelFavouriteRow,
        userAgent: String
    ): List<EpgProgrammeEntity> {
        val response = downloadText(url, userAgent)
        println(
            "DorbeZaEpg: per-channel response http=${response.httpStatus} channel=${channel.name.take(80)} bytes=${response.content.length}"
        )
        // Throws if the body is not a JSON object; the caller has to handle it.
        val root = JSONObject(response.content)
        val listings = root.optJSONArray("epg_listings")
            ?: root.optJSONArray("epg_list")
            ?: root.optJSONArray("listings")
            ?: JSONArray()
        println("DorbeZaEpg: per-channel listings=${listings.length()}")
        return buildList {
            for (index in 0 until listings.length()) {
                val item = listings.optJSONObject(index) ?: continue
                val startAt = item.optString("start_timestamp").takeIf { it.isNotBlank() }
                    ?: item.optString("start").takeIf { it.isNotBlank() }
                    ?: item.optString("start_time").takeIf { it.isNotBlank() }
                // Listings without a parseable start or end time are dropped.
                val start = xtreamEpgMillis(startAt) ?: continue
                val endAt = item.optString("stop_timestamp").takeIf { it.isNotBlank() }
                    ?: item.optString("end_timestamp").takeIf { it.isNotBlank() }
                    ?: item.optString("stop").takeIf { it.isNotBlank() }
                    ?: item.optString("end").takeIf { it.isNotBlank() }
                val end = xtreamEpgMillis(endAt) ?: continue
                add(
                    EpgProgrammeEntity(
                        playlistId = channel.playlistId,
                        channelId = channel.tvgId?.takeIf { it.isNotBlank() }
                            ?: channel.tvgName?.takeIf { it.isNotBlank() }
                            ?: channel.name,
                        channelName = channel.tvgName?.takeIf { it.isNotBlank() } ?: channel.name,
                        title = decodeXtreamText(item.optString("title")).ifBlank { "Programme" },
                        subtitle = null,
                        description = decodeXtreamText(item.optString("description")).takeIf { it.isNotBlank() },
                        startTimeMillis = start,
                        endTimeMillis = end
                    )
                )
            }
        }
    }

    private fun xtreamEpgMillis(value: String?): Long? {
        val raw = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Numeric values are epoch seconds unless they are already large enough to be milliseconds.
        raw.toLongOrNull()?.let { valueEpoch ->
            return if (valueEpoch > 10_000_000_000L) valueEpoch else valueEpoch * 1_000L
        }

        // Turns a trailing offset like "+05:30" into "+0530", because the Z pattern letter only
        // accepts offsets without a colon.
        val normalised = raw.replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmmssZ",
            "yyyyMMddHHmmss"
        )
        // The first pattern that parses wins. parse() does not need to consume the whole string,
        // so the offset-less pattern comes last; placed earlier, it would read the digits and drop
        // a trailing offset.
        patterns.forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Times without an offset are read as device-local time.
                    if (!pattern.contains("Z")) timeZone = TimeZone.getDefault()
                }.parse(normalised)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    // Xtream providers may send Base64-encoded text; plain text is kept when decoding fails.
    private fun decodeXtreamText(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        // Decoded output is used only when the whole trimmed value is valid Base64.
        return runCatching {
            String(Base64.getDecoder().decode(clean), Charsets.UTF_8)
        }.getOrDefault(clean)
    }

    companion object
}
