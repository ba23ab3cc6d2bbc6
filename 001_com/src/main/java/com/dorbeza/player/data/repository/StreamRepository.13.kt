package com.dorbeza.player.data.repository

import com.dorbeza.player.util.redactSensitiveText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository {

    companion object

    private fun parseExpirationValue(raw: String?): Long? {
        // Blank and "0" both mean no expiration.
        val normalized = raw?.trim()?.takeIf { it.isNotBlank() && it != "0" } ?: return null
        // Values above this threshold are already epoch milliseconds; smaller ones are seconds.
        normalized.toLongOrNull()?.let { epochValue ->
            return if (epochValue > 10_000_000_000L) epochValue else epochValue * 1_000L
        }

        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy",
            "MM/dd/yyyy",
        )

        // The first pattern that parses wins. Full date-time is tried before date-only so the time
        // part is kept, and day-first is tried before month-first, so ambiguous dates are read
        // day-first.
        formats.firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Textual dates are read in the device's local time zone.
                    timeZone = TimeZone.getDefault()
                }.parse(normalized)?.time
            }.getOrNull()
        }?.let {
            return it
        }

        return null
    }

    internal fun fetchPlaylistExpiration(sourceUrl: String): Long? {
        // An expiry given in the source URL query skips the network call.
        expirationFromQuery(sourceUrl)?.let { return it }

        val url = sourceUrl.toHttpUrlOrNull() ?: run {
            println("ExpiryFetch: invalid URL — sourceUrl='${redactSensitiveText(sourceUrl).take(200)}'")
            return null
        }

        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        // Both credentials and a host are required to call player_api.php.
        if (username.isBlank() || password.isBlank() || url.host.isBlank()) {
            println("ExpiryFetch: missing credentials or host")
            return null
        }

        val baseUri = normalizedBaseUri(sourceUrl)
        val apiUrl = baseUri.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()

        println("ExpiryFetch: calling ${redactSensitiveText(apiUrl.toString())}")

        // Any exception from the download is logged and yields null.
        val response = runCatching { downloadText(apiUrl.toString()) }
            .onFailure { e -> println("ExpiryFetch: download error ${redactSensitiveText(e.message.orEmpty())}") }
            .getOrNull() ?: return null

        println("ExpiryFetch: HTTP ${response.httpStatus}, body length=${response.content.length}, body=${redactSensitiveText(response.content.take(300))}")

        val json = runCatching { JSONObject(response.content) }
            .onFailure { e -> println("ExpiryFetch: JSON parse error ${redactSensitiveText(e.message.orEmpty())}") }
            .getOrNull() ?: return null

        val userInfo = json.optJSONObject("user_info") ?: run {
            println("ExpiryFetch: no user_info in response")
            return null
        }

        // optString gives "" for a missing key and "null" for a JSON null. Both are treated as
        // absent.
        val expStr = userInfo.optString("exp_date").takeIf { it.isNotBlank() && it != "null" }
        println("ExpiryFetch: exp_date raw='$expStr'")

        val parsed = parseExpirationValue(expStr)
        println("ExpiryFetch: parsed=$parsed")
        return parsed
    }

    private fun expirationFromQuery(sourceUrl: String): Long? {
        val uri = sourceUrl.toHttpUrlOrNull()
        // Keys are tried in this order, and the first non-blank value is used. An unparsable URL
        // yields null.
        return parseExpirationValue(
            listOf("exp_date", "expiration", "expires", "expiry", "expires_at").firstNotNullOfOrNull { key ->
                uri?.queryParameter(key)?.takeIf { it.isNotBlank() }
            },
        )
    }

    private fun xtreamChannelEpgUrl(sourceUrl: String, streamUrl: String): String? {
        return buildXtreamChannelEpgUrl(sourceUrl, streamUrl)
    }

    private fun isXtreamSource(sourceUrl: String): Boolean {
        val url = sourceUrl.toHttpUrlOrNull() ?: return false
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        return username.isNotBlank() && password.isNotBlank() && url.host.isNotBlank()
    }

    private fun xtreamApiUrl(baseUri: HttpUrl, username: String, password: String, action: String?): String {
        val builder = baseUri.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        // Without an action, the call returns the account and server info.
        if (!action.isNullOrBlank()) builder.addQueryParameter("action", action)
        return builder.build().toString()
    }

    private fun xtreamStreamUrl(
        baseUri: HttpUrl,
        username: String,
        password: String,
        streamId: String,
        output: String,
    ): String {
        // Path layout is live/username/password/streamId.output. Each segment is percent-encoded
        // by the builder.
        return baseUri.newBuilder()
            .addPathSegment("live")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$output")
            .build()
            .toString()
    }

    private fun xtreamMovieUrl(
        baseUri: HttpUrl,
        username: String,
        password: String,
        streamId: String,
        extension: String,
    ): String {
        return baseUri.newBuilder()
            .addPathSegment("movie")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$extension")
            .build()
            .toString()
    }

    private fun xtreamSeriesEpisodeUrl(
        baseUri: HttpUrl,
        username: String,
        password: String,
        episodeId: String,
        extension: String,
    ): String {
        return baseUri.newBuilder()
            .addPathSegment("series")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$episodeId.$extension")
            .build()
            .toString()
    }

    internal fun resolveXtreamSeriesEpisodeUrl(seriesInfoUrl: String): String? {
        // Uses the first episode of the loaded list, or null when there are none.
        return loadXtreamSeriesEpisodes(seriesInfoUrl).firstOrNull()?.streamUrl
    }

    /**
     * Best-effort resolver for direct Xtream series stream URLs (`/series/user/pass/id.ext`).
     * The title is matched against the `get_series` catalogue to pick the best series_id, and
     * the matching `get_series_info` URL is returned.
     */
    internal fun resolveDirectXtreamSeriesInfoUrl(streamUrl: String, rawTitle: String): String? {
        val uri = streamUrl.toHttpUrlOrNull() ?: return null
        val segments = uri.pathSegments
        val seriesIndex = segments.indexOfFirst { it.equals("series", ignoreCase = true) }
        // Username and password must follow "series" as the next two path segments.
        if (seriesIndex < 0 || segments.size <= seriesIndex + 2) return null

        val username = segments[seriesIndex + 1]
        val password = segments[seriesIndex + 2]
        if (username.isBlank() || password.isBlank()) return null

        val baseUri = normalizedBaseUri(streamUrl)
        val seriesListUrl = xtreamApiUrl(baseUri, username, password, "get_series")
        val items = runCatching { JSONArray(downloadText(seriesListUrl).content) }.getOrNull() ?: return null
        val wanted = rawTitle.seriesLookupKey()
        var bestSeriesId: String? = null
        var bestScore = -1
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val name = item.optString("name").seriesLookupKey()
            // An empty lookup key is contained in every name, so every item scores at least 80.
            val score = when {
                name == wanted -> 100
                name.contains(wanted) || wanted.contains(name) -> 80
                else -> 0
            }
            // Strict comparison keeps the earliest item among equal scores, so catalogue order
            // breaks ties.
            if (score > bestScore) {
                bestScore = score
                // A top-scoring item without a series_id leaves bestSeriesId null, which the check
                // below rejects.
                bestSeriesId = item.optString("series_id").takeIf { it.isNotBlank() }
            }
        }

        // Avoid guessing when the provider did not expose a close series match.
        if (bestScore < 80 || bestSeriesId.isNullOrBlank()) return null
        return xtreamApiUrl(baseUri, username, password, "get_series_info") + "&series_id=" + bestSeriesId
    }

    /**
     * Strips episode markers, season words and quality tags, e.g. "Show Name S01E05 HD" becomes
     * "show name".
     */
    private fun String.seriesLookupKey(): String {
        return lowercase(Locale.UK)
            .substringBefore(" s01e")
            .substringBefore(" s02e")
            .substringBefore(" s03e")
            .substringBefore(" s04e")
            .substringBefore(" s05e")
            .substringBefore(" s06e")
            .substringBefore(" s07e")
            .substringBefore(" s08e")
            .substringBefore(" s09e")
            .substringBefore(" s10e")
            .replace(Regex("\\bs\\d{1,2}\\s*e\\d{1,3}\\b.*$"), " ")
            .replace(Regex("\\bseason\\s*\\d+\\s*(episode|ep)?\\s*\\d*\\b.*$"), " ")
            .replace(Regex("\\bserie?s?\\s*\\d+\\b.*$"), " ")
            .replace(Regex("\\b(4k|uhd|fhd|hd|sd|1080p|720p)\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

}
