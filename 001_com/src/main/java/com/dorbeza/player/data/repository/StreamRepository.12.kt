package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.parser.XtreamJsonRecord
import com.dorbeza.player.data.parser.parseXtreamJsonArray
import com.dorbeza.player.util.redactSensitiveText
import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class StreamRepository(
    private val client: OkHttpClient
) {
    companion object

    private suspend fun fetchXtreamVodMovies(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>
    ): List<ChannelEntity> {
        val url = xtreamApiUrl(baseUri, username, password, "get_vod_streams")
        // A failed download becomes an empty list, so callers cannot tell failure from an empty
        // catalogue.
        return downloadXtreamChannelsWithRetry(url) { item ->
            toVodChannel(baseUri, username, password, categories, item)
        }.orEmpty()
    }

    // Retries with a one-second pause between attempts; returns null once every attempt has failed.
    private suspend fun downloadJsonArrayWithRetry(
        url: String,
        attempts: Int = 3,
        retryEmpty: Boolean = true
    ): JSONArray? {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            runCatching {
                val arr = JSONArray(downloadText(url).content)
                // The return inside runCatching exits the whole function, so a non-empty array, or
                // any array when retryEmpty is false, ends the retries at once.
                if (!retryEmpty || arr.length() > 0) return arr
                lastError = IOException("Xtream endpoint returned an empty catalogue")
            }.onFailure { lastError = it }
            if (attempt < attempts - 1) delay(1_000)
        }
        println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    // Streams the JSON array record by record; an empty result counts as a failed attempt.
    private suspend fun downloadXtreamChannelsWithRetry(
        url: String,
        attempts: Int = 3,
        mapper: (XtreamJsonRecord) -> ChannelEntity?
    ): List<ChannelEntity>? {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "IPTVSmartersPro")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("Xtream endpoint returned no body")
                    // A record the mapper turns into null is dropped, so a catalogue with no
                    // mappable records also counts as empty.
                    val channels = buildList {
                        body.byteStream().use { input ->
                            parseXtreamJsonArray(input) { record -> mapper(record)?.let { add(it) } }
                        }
                    }
                    // Returning here leaves the function from inside use, so the response is still
                    // closed before the list is handed back.
                    if (channels.isNotEmpty()) return channels
                    lastError = IOException("Xtream endpoint returned an empty catalogue")
                }
            }.onFailure { lastError = it }
            // There is no pause after the last attempt; the default three attempts wait at most
            // two seconds in total.
            if (attempt < attempts - 1) delay(1_000)
        }
        // The URL carries the username and password as query parameters, so both it and the error
        // text go through redactSensitiveText before printing.
        println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    private suspend fun fetchXtreamSeries(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>
    ): List<ChannelEntity> {
        val url = xtreamApiUrl(baseUri, username, password, "get_series")
        return downloadXtreamChannelsWithRetry(url) { item ->
            toSeriesChannel(baseUri, username, password, categories, item)
        }.orEmpty()
    }

    private fun xtreamXmltvUrl(sourceUrl: String): String? {
        val parsed = sourceUrl.toHttpUrlOrNull() ?: return null
        val username = parsed.queryParameter("username").orEmpty()
        val password = parsed.queryParameter("password").orEmpty()
        // All three of username, password and host must be non-blank, or no XMLTV URL is built.
        if (username.isBlank() || password.isBlank() || parsed.host.isBlank()) return null
        val baseUri = normalizedBaseUri(sourceUrl)
        return baseUri.newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
            .toString()
    }

}
