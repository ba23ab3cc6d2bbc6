package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.util.redactSensitiveText
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class StreamRepository {
    private val client = OkHttpClient()

    /**
     * Fills in the movie or series sections that the Xtream API result lacks by
     * downloading the source M3U playlist and merging its matching rows into the
     * channel list.
     */
    fun recoverMissingXtreamSectionsFromM3u(
        sourceUrl: String,
        apiChannels: List<ChannelEntity>
    ): List<ChannelEntity> {
        val haveMovies = apiChannels.any { it.contentType == ChannelContentType.MOVIE }
        val haveSeries = apiChannels.any { it.contentType == ChannelContentType.SERIES }
        val missing = buildSet {
            if (!haveMovies) add(ChannelContentType.MOVIE)
            if (!haveSeries) add(ChannelContentType.SERIES)
        }
        // When both movies and series are present, no playlist request is made.
        if (missing.isEmpty()) return apiChannels

        // Up to three attempts; only connection resets and unexpected stream ends are retried.
        fun downloadRecoveredChannels(): List<ChannelEntity> {
            var lastError: IOException? = null
            repeat(3) { attempt ->
                try {
                    client.newCall(playlistRequest(sourceUrl)).execute().use { response ->
                        if (!response.isSuccessful) {
                            println("Xtream M3U recovery unavailable (HTTP ${response.code})")
                            // A non-success status is not retried and yields no recovered rows, so
                            // the API list is returned as it stands.
                            return emptyList()
                        }
                        val body = response.body ?: return emptyList()
                        // A fresh parser is made for each attempt, so half-parsed state from a
                        // failed download is never carried into the retry.
                        val parser = M3uParser.LineParser()
                        val recovered = mutableListOf<ChannelEntity>()
                        body.byteStream().bufferedReader().useLines { lines ->
                            lines.forEach forEachLine@{ line ->
                                val parsed = parser.accept(line) ?: return@forEachLine
                                val type = normalizeContentType(
                                    parsed.contentType,
                                    parsed.groupTitle,
                                    parsed.name,
                                    parsed.streamUrl
                                )
                                // Rows of a type the API already supplied are dropped, so only the
                                // absent sections are added and API entries are not duplicated.
                                if (type in missing) {
                                    recovered += ChannelEntity(
                                        playlistId = 0L,
                                        name = parsed.name,
                                        streamUrl = parsed.streamUrl,
                                        logoUrl = parsed.logoUrl,
                                        groupTitle = parsed.groupTitle,
                                        tvgId = parsed.tvgId,
                                        tvgName = parsed.tvgName,
                                        contentType = type
                                    )
                                }
                            }
                        }
                        return recovered
                    }
                } catch (e: IOException) {
                    lastError = e
                    // Only connection resets and unexpected stream ends are retried, and only
                    // after the first two attempts. Any other IOException, or a third failure, is
                    // rethrown at once. The waits are 500 ms after attempt 0 and 1000 ms after
                    // attempt 1.
                    if (attempt < 2 && isResetOrUnexpectedEnd(e)) {
                        Thread.sleep(500L * (attempt + 1))
                    } else {
                        throw e
                    }
                }
            }
            throw lastError ?: IOException("Playlist download failed")
        }

        // Any failure, including a rethrown IOException, becomes an empty list, so recovery can
        // never fail the caller.
        val recovered = runCatching {
            downloadRecoveredChannels()
        }.getOrElse { e ->
            println("Xtream M3U recovery failed: ${redactSensitiveText(e.message.orEmpty())}")
            emptyList()
        }

        val firstPass = mergeXtreamCatalogWithM3uRecovery(apiChannels, recovered)
        val merged = firstPass

        // Merged size minus API size gives the count of added rows. For example, 120 merged
        // against 100 from the API logs 20.
        if (merged.size > apiChannels.size) {
            println(
                "Recovered ${merged.size - apiChannels.size} missing Xtream VOD/Series entries from M3U"
            )
        }
        return merged
    }

    private suspend fun fetchXtreamCategoryMap(
        baseUri: HttpUrl,
        username: String,
        password: String,
        action: String,
        fallbackName: String
    ): Map<String, String> = runCatching {
        // A null download result yields an empty map rather than an error.
        val array = downloadJsonArrayWithRetry(
            xtreamApiUrl(baseUri, username, password, action),
            3,
            true
        ) ?: return@runCatching emptyMap()

        buildMap {
            for (i in 0 until array.length()) {
                // Array entries that are not JSON objects are skipped.
                val item = array.optJSONObject(i) ?: continue
                // With org.json, a missing category_id becomes an empty-string key. For a repeated
                // id, the later name overwrites the earlier one.
                put(
                    item.optString("category_id"),
                    item.optString("category_name", fallbackName)
                )
            }
        }
    }.getOrElse { e ->
        println("Failed to load Xtream categories: $action ${redactSensitiveText(e.message.orEmpty())}")
        emptyMap()
    }

    private suspend fun fetchXtreamLiveChannels(
        baseUri: HttpUrl,
        username: String,
        password: String,
        output: String,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<ChannelEntity> =
        downloadXtreamChannelsWithRetry(
            xtreamApiUrl(baseUri, username, password, "get_live_streams"),
            2,
            onCount = onCount
        ) { item ->
            liveChannelFromRecord(
                baseUri = baseUri,
                username = username,
                password = password,
                output = output,
                categories = categories,
                item = item
            )
        } ?: emptyList()

    private suspend fun fetchXtreamVodMovies(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<ChannelEntity> =
        downloadXtreamChannelsWithRetry(
            xtreamApiUrl(baseUri, username, password, "get_vod_streams"),
            onCount = onCount
        ) { item ->
            vodChannelFromRecord(
                baseUri = baseUri,
                username = username,
                password = password,
                categories = categories,
                item = item
            )
        } ?: emptyList()

    companion object {
    }
}
