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

class StreamRepository constructor(
    private val client: OkHttpClient
) {
    // Retries with a one-second pause between attempts; returns null once every attempt failed.
    private suspend fun downloadJsonArrayWithRetry(
        url: String,
        attempts: Int = 3,
        retryEmpty: Boolean = true
    ): JSONArray? {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            val result = runCatching { JSONArray(downloadText(url).content) }
            // With retryEmpty false an empty array is returned at once; otherwise it counts as a
            // failed attempt.
            result.getOrNull()?.let { array ->
                if (!retryEmpty || array.length() > 0) return array
            }
            // A parse that succeeded but came back empty gets its own error so the final log has a
            // message.
            lastError = result.exceptionOrNull() ?: IOException("Xtream endpoint returned an empty catalogue")
            // No pause after the last attempt: three attempts wait at most two seconds in total.
            if (attempt < attempts - 1) delay(1_000)
        }
        // The URL carries the username and password as query parameters, so both it and the
        // message are redacted.
        System.out.println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    // Streams the JSON array record by record; an empty result counts as a failed attempt.
    private suspend fun downloadXtreamChannelsWithRetry(
        url: String,
        attempts: Int = 3,
        onCount: (Int) -> Unit = {},
        mapper: (XtreamJsonRecord) -> ChannelEntity
    ): List<ChannelEntity>? {
        var lastError: Throwable? = null
        // Each attempt resets the reported count to zero, because a retry rebuilds the list from
        // scratch.
        repeat(attempts) { attempt ->
            onCount(0)
            val result = runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "IPTVSmartersPro")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("Xtream endpoint returned no body")
                    // The list is built inside use so the response closes only after the whole
                    // body is parsed; a parse error fails the attempt.
                    buildList {
                        body.byteStream().use { input ->
                            parseXtreamJsonArray(input) { item ->
                                add(mapper(item))
                                // Size is read after add, so progress reports 1, 2, 3 and so on.
                                onCount(size)
                            }
                        }
                    }
                }
            }
            result.getOrNull()?.let { channels ->
                if (channels.isNotEmpty()) return channels
            }
            lastError = result.exceptionOrNull() ?: IOException("Xtream endpoint returned an empty catalogue")
            if (attempt < attempts - 1) delay(1_000)
        }
        System.out.println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    /**
     * Failure after all retries yields an empty list, the same as an empty catalogue.
     */
    private suspend fun fetchXtreamSeries(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<ChannelEntity> = downloadXtreamChannelsWithRetry(
        url = xtreamApiUrl(baseUri, username, password, "get_series"),
        onCount = onCount
    ) { item ->
                val seriesId = item.id
                val seriesName = item.name.ifBlank { "IPTVSmartersPro Series" }
                // Blank name or summary is dropped from guideAliases, which are joined with "||".
                ChannelEntity(
                    id = "xtream-series-$seriesId",
                    name = seriesName,
                    streamUrl = "${xtreamApiUrl(baseUri, username, password, "get_series_info")}&series_id=$seriesId",
                    logoUrl = item.cover,
                    group = categories[item.categoryId].orEmpty(),
                    sourceType = "XTREAM_SERIES",
                    sourceName = "Xtream Series",
                    canCache = false,
                    contentType = "SERIES",
                    seriesId = seriesId,
                    guideAliases = listOf(seriesName, item.summary).filter { it.isNotBlank() }.joinToString("||")
                )
    } ?: emptyList()

    fun xtreamXmltvUrl(sourceUrl: String): String? {
        val parsed = sourceUrl.toHttpUrlOrNull()
        val username = parsed?.queryParameter("username").orEmpty()
        val password = parsed?.queryParameter("password").orEmpty()
        // A source that won't parse, or that lacks a host, username or password, gets no XMLTV
        // URL.
        if (parsed == null || username.isBlank() || password.isBlank() || parsed.host.isBlank()) return null
        return normalizedBaseUri(sourceUrl)
            .newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
            .toString()
    }

    companion object
}
