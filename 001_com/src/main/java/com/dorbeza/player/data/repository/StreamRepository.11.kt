package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.util.redactSensitiveText
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class StreamRepository(
    private val client: OkHttpClient
) {

    companion object

    /**
     * When the catalogue has no movies or no series, adds entries of the
     * missing types derived from the live streams.
     */
    private fun augmentEmptyXtreamSectionsFromLive(channels: List<ChannelEntity>): List<ChannelEntity> {
        val needMovies = channels.none { it.contentType == ChannelContentType.MOVIE }
        val needSeries = channels.none { it.contentType == ChannelContentType.SERIES }
        // The input is returned unchanged when both movies and series are present.
        if (!needMovies && !needSeries) return channels

        val recovered = fallbackVodEntriesFromLive(channels, needMovies, needSeries)
        if (recovered.isNotEmpty()) {
            val movieCount = recovered.count { it.contentType == ChannelContentType.MOVIE }
            val seriesCount = recovered.count { it.contentType == ChannelContentType.SERIES }
            println("Recovered provider live-library entries: movies=$movieCount shows=$seriesCount")
        }
        // Recovered entries are appended after the originals, which keep their order.
        return channels + recovered
    }

    /**
     * Downloads the source M3U playlist and merges in the entries of the types
     * the API catalogue lacks. On failure the API catalogue is returned as is.
     */
    private fun recoverMissingXtreamSectionsFromM3u(
        sourceUrl: String,
        apiChannels: List<ChannelEntity>
    ): List<ChannelEntity> {
        val missingTypes = buildSet {
            if (apiChannels.none { it.contentType == ChannelContentType.MOVIE }) {
                add(ChannelContentType.MOVIE)
            }
            if (apiChannels.none { it.contentType == ChannelContentType.SERIES }) {
                add(ChannelContentType.SERIES)
            }
        }
        // If the API already has both movies and series, no download is made.
        if (missingTypes.isEmpty()) return apiChannels

        val m3uRecovery = runCatching {
            var lastError: IOException? = null
            // Up to three attempts; only connection resets and unexpected ends are retried.
            repeat(3) { attempt ->
                try {
                    // A return here leaves the retry loop at once. A non-success HTTP status is
                    // not retried: it ends recovery with an empty list.
                    return@runCatching client.newCall(playlistRequest(sourceUrl)).execute().use { response ->
                        if (!response.isSuccessful) {
                            println("Xtream M3U recovery unavailable (HTTP ${response.code})")
                            return@use emptyList()
                        }
                        val body = response.body ?: return@use emptyList()
                        // A new parser is created for each attempt, so parser state from a failed
                        // download never carries into a retry.
                        val parser = M3uParser.LineParser()
                        val recovered = mutableListOf<ChannelEntity>()
                        // The body is read line by line rather than loaded whole. Lines for which
                        // accept returns null are skipped.
                        body.byteStream().bufferedReader().useLines { lines ->
                            lines.forEach { line ->
                                val parsed = parser.accept(line) ?: return@forEach
                                val normalizedType = normalizeContentType(
                                    parsed.contentType,
                                    parsed.groupTitle,
                                    parsed.name,
                                    parsed.streamUrl
                                )
                                // Only types missing from the API are kept, so entries the API
                                // already supplied are not added again from M3U.
                                if (normalizedType in missingTypes) {
                                    recovered += ChannelEntity(
                                        playlistId = 0L,
                                        name = parsed.name,
                                        streamUrl = parsed.streamUrl,
                                        logoUrl = parsed.logoUrl,
                                        groupTitle = parsed.groupTitle,
                                        tvgId = parsed.tvgId,
                                        tvgName = parsed.tvgName,
                                        contentType = normalizedType
                                    )
                                }
                            }
                        }
                        recovered
                    }
                } catch (error: IOException) {
                    lastError = error
                    // With attempt < 2 there are at most three tries, waiting 500 ms and then 1000
                    // ms. Any other IOException, or a failure on the last try, propagates to
                    // runCatching.
                    if (attempt < 2 && isResetOrUnexpectedEnd(error)) {
                        Thread.sleep(500L * (attempt + 1))
                    } else {
                        throw error
                    }
                }
            }
            throw lastError ?: IOException("Playlist download failed")
        }.onFailure { error ->
            println("Xtream M3U recovery failed: ${redactSensitiveText(error.message.orEmpty())}")
        }.getOrDefault(emptyList())

        return mergeXtreamCatalogWithM3uRecovery(apiChannels, m3uRecovery).also { merged ->
            if (merged.size > apiChannels.size) {
                println("Recovered ${merged.size - apiChannels.size} missing Xtream VOD/Series entries from M3U")
            }
        }
    }

    private suspend fun fetchXtreamCategoryMap(
        baseUri: HttpUrl,
        username: String,
        password: String,
        action: String,
        fallbackName: String
    ): Map<String, String> {
        return runCatching {
            val url = xtreamApiUrl(baseUri, username, password, action)
            // This return leaves the function directly, so a null download gives an empty map
            // without logging a failure.
            val array = downloadJsonArrayWithRetry(url, attempts = 3, retryEmpty = true) ?: return emptyMap()
            buildMap {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("category_id")
                    // fallbackName is used when an item has no category_name.
                    val name = item.optString("category_name", fallbackName)
                    // If a category_id appears more than once, the later item overwrites the
                    // earlier one.
                    put(id, name)
                }
            }
        }.onFailure { error ->
            println("Failed to load Xtream categories: $action ${redactSensitiveText(error.message.orEmpty())}")
        }.getOrDefault(emptyMap())
    }

    private suspend fun fetchXtreamLiveChannels(
        baseUri: HttpUrl,
        username: String,
        password: String,
        output: String,
        categories: Map<String, String>
    ): List<ChannelEntity> {
        val url = xtreamApiUrl(baseUri, username, password, "get_live_streams")
        // A null download result gives an empty list.
        return downloadXtreamChannelsWithRetry(url, attempts = 2) { item ->
            val streamId = item.numericId("stream_id")
            ChannelEntity(
                name = item.text("name").ifBlank { "Unnamed" },
                streamUrl = "${baseUri.scheme}://${baseUri.host}${xtreamPathPrefix(baseUri)}/live/$username/$password/$streamId.$output",
                logoUrl = item.text("stream_icon"),
                groupTitle = categories[item.text("category_id")],
                tvgId = item.text("epg_channel_id"),
                tvgName = item.text("name"),
                contentType = ChannelContentType.LIVE
            )
        } ?: emptyList()
    }

}
