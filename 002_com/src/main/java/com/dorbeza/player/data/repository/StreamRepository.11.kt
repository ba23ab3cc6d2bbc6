package com.dorbeza.player.data.repository

import com.dorbeza.player.util.redactSensitiveText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository() {

    companion object

    /**
     * Fetch account expiration date from the source URL's query or, failing that,
     * from the Xtream Codes player_api.php user_info.
     * Returns epoch milliseconds, or null if unavailable.
     */
    internal fun fetchPlaylistExpiration(sourceUrl: String): Long? {
        // An expiry given in the source URL's query wins and avoids any network call.
        expirationFromQuery(sourceUrl)?.let { return it }
        val uri = sourceUrl.toHttpUrlOrNull()
        if (uri == null) {
            println("ExpiryFetch: invalid URL — sourceUrl='${sourceUrl.redactSensitiveText().take(200)}'")
            return null
        }
        val username = uri.queryParameter("username").orEmpty()
        val password = uri.queryParameter("password").orEmpty()
        // The API call needs both credentials and a host, so any missing one ends the lookup with
        // null.
        if (username.isBlank() || password.isBlank() || uri.host.isBlank()) {
            println("ExpiryFetch: missing credentials or host")
            return null
        }
        // Only username and password carry over from the source URL, and any other query
        // parameters are left out.
        val apiUri = normalizedBaseUri(sourceUrl)
            .newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
        println("ExpiryFetch: calling ${apiUri.toString().redactSensitiveText()}")

        // A download failure is logged and gives null instead of throwing.
        val downloaded = runCatching {
            downloadText(apiUri.toString())
        }.onFailure {
            println("ExpiryFetch: download error ${it.message.orEmpty().redactSensitiveText()}")
        }.getOrNull() ?: return null

        println("ExpiryFetch: HTTP ${downloaded.httpStatus}, body length=${downloaded.content.length}, body=${downloaded.content.take(300).redactSensitiveText()}")

        val payload = runCatching { JSONObject(downloaded.content) }.onFailure {
            println("ExpiryFetch: JSON parse error ${it.message.orEmpty().redactSensitiveText()}")
        }.getOrNull() ?: return null
        val userInfo = payload.optJSONObject("user_info") ?: run {
            println("ExpiryFetch: no user_info in response")
            return null
        }
        // org.json's optString returns the text "null" for a JSON null, so that text is dropped
        // along with blanks.
        val expDateRaw = userInfo.optString("exp_date").takeIf { it.isNotBlank() && it != "null" }
        println("ExpiryFetch: exp_date raw='${expDateRaw}'")
        val result = parseExpirationValue(expDateRaw)
        println("ExpiryFetch: parsed=$result")
        return result
    }

    private fun expirationFromQuery(sourceUrl: String): Long? {
        val uri = sourceUrl.toHttpUrlOrNull()
        return parseExpirationValue(
            uri?.let { parsed ->
                listOf("exp_date", "expiration", "expires", "expiry", "expires_at")
                    .firstNotNullOfOrNull { name -> parsed.queryParameter(name)?.takeIf(String::isNotBlank) }
            }
        )
    }

    private fun parseExpirationValue(value: String?): Long? {
        // Blank or "0" counts as no expiration, so both give null.
        val raw = value?.trim()?.takeIf { it.isNotBlank() && it != "0" } ?: return null
        // Numeric values above 10^10 are taken as milliseconds, smaller ones as seconds
        raw.toLongOrNull()?.let { seconds ->
            val millis = if (seconds > 10_000_000_000L) seconds else seconds * 1000L
            // Example: 1700000000 becomes 1700000000000, while 1700000000000 is returned as is.
            return millis
        }
        // Order matters: SimpleDateFormat stops at the end of its pattern, so "yyyy-MM-dd" tried
        // first would accept "2025-01-02 10:00:00" and drop the time. Ambiguous dates like
        // 03/04/2025 are read day-first.
        val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy")
        formats.forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Dates without a zone are read as local time of the device.
                    timeZone = TimeZone.getDefault()
                }.parse(raw)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

internal fun xtreamChannelEpgUrl(sourceUrl: String, streamUrl: String): String? {
    return buildXtreamChannelEpgUrl(sourceUrl, streamUrl)
}

    private fun isXtreamSource(sourceUrl: String): Boolean {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return false
        return !uri.queryParameter("username").isNullOrBlank() &&
            !uri.queryParameter("password").isNullOrBlank() &&
            uri.host.isNotBlank()
    }

    private fun xtreamApiUrl(baseUri: HttpUrl, username: String, password: String, action: String?): String {
        return baseUri.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .apply {
                // With no action the request is the bare player_api.php call.
                if (!action.isNullOrBlank()) {
                    addQueryParameter("action", action)
                }
            }
            .build()
            .toString()
    }

    private fun xtreamStreamUrl(baseUri: HttpUrl, username: String, password: String, streamId: String, output: String): String {
        // Credentials go in as path segments, and addPathSegment percent-encodes them.
        return baseUri.newBuilder()
            .addPathSegment("live")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$output")
            .build()
            .toString()
    }

    private fun xtreamMovieUrl(baseUri: HttpUrl, username: String, password: String, streamId: String, extension: String): String {
        return baseUri.newBuilder()
            .addPathSegment("movie")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$extension")
            .build()
            .toString()
    }

    private fun xtreamSeriesEpisodeUrl(baseUri: HttpUrl, username: String, password: String, episodeId: String, extension: String): String {
        return baseUri.newBuilder()
            .addPathSegment("series")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$episodeId.$extension")
            .build()
            .toString()
    }

    internal fun resolveXtreamSeriesEpisodeUrl(seriesInfoUrl: String): String? {
        // Only the first episode from the loaded list is used, and null is returned when there is
        // none.
        return loadXtreamSeriesEpisodes(seriesInfoUrl).firstOrNull()?.streamUrl
    }

    internal fun resolveDirectXtreamSeriesInfoUrl(streamUrl: String, rawTitle: String): String? {
        val uri = streamUrl.toHttpUrlOrNull() ?: return null
        val segments = uri.pathSegments
        val seriesIndex = segments.indexOfFirst { it.equals("series", ignoreCase = true) }
        // The URL needs at least two segments after "series", the username and the password.
        if (seriesIndex < 0 || segments.size <= seriesIndex + 2) return null
        val username = segments[seriesIndex + 1]
        val password = segments[seriesIndex + 2]
        if (username.isBlank() || password.isBlank()) return null

        val seriesMapUrl = xtreamApiUrl(
            baseUri = normalizedBaseUri(streamUrl),
            username = username,
            password = password,
            action = "get_series"
        )
        val seriesMapBody = runCatching { downloadText(seriesMapUrl).content }.getOrNull() ?: return null
        val seriesMap = runCatching { JSONArray(seriesMapBody) }.getOrNull() ?: return null
        val targetTitle = seriesLookupKey(rawTitle)
        var bestId: String? = null
        var bestScore = -1
        for (index in 0 until seriesMap.length()) {
            val obj = seriesMap.optJSONObject(index) ?: continue
            val candidateKey = seriesLookupKey(obj.optString("name"))
            // An exact key match scores 100 and a containment either way scores 80, anything else
            // 0.
            val score = when {
                candidateKey == targetTitle -> 100
                candidateKey.contains(targetTitle) || targetTitle.contains(candidateKey) -> 80
                else -> 0
            }
            // The comparison is strict, so among equal scores the first entry in the list is kept.
            if (score > bestScore) {
                bestScore = score
                bestId = obj.optString("series_id").takeIf { it.isNotBlank() }
            }
        }
        val seriesId = bestId ?: return null
        // An entry with score 0 can still be the best one seen, so a score below 80 is treated as
        // no match.
        if (bestScore < 80) return null
        return xtreamApiUrl(
            baseUri = normalizedBaseUri(streamUrl),
            username = username,
            password = password,
            action = "get_series_info"
        ) + "&series_id=$seriesId"
    }

    private fun seriesLookupKey(input: String): String {
        // Example: "Show Name S02E05 HD" becomes "show name". The fixed cuts handle seasons 1 to
        // 10, and the regexes catch other season, episode and quality markers.
        return input.lowercase(Locale.UK)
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
            .replace(Regex("""\bs\d{1,2}\s*e\d{1,3}\b.*$"""), " ")
            .replace(Regex("""\bseason\s*\d+\s*(episode|ep)?\s*\d*\b.*$"""), " ")
            .replace(Regex("""\bserie?s?\s*\d+\b.*$"""), " ")
            .replace(Regex("""\b(4k|uhd|fhd|hd|sd|1080p|720p)\b"""), " ")
            .replace(Regex("""[^a-z0-9]+"""), " ")
            .trim()
    }

}
