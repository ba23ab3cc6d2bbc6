package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.parser.M3uParser
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

class StreamRepository(private val client: OkHttpClient) {
    private fun shouldUseXtreamApiImport(sourceUrl: String): Boolean {
        val url = sourceUrl.toHttpUrlOrNull() ?: return false
        return hasXtreamCredentials(sourceUrl) && !url.host.isNullOrBlank()
    }

    // Group hints are currently not applied; channels are returned unchanged.
    private fun applyM3uGroupHints(sourceUrl: String, channels: List<ChannelEntity>): List<ChannelEntity> {
        return channels
    }

    private fun fetchM3uGroupHints(url: String): Map<String, M3uGroupHint> {
        // The derived client keeps the shared client's pool and settings but allows 90 seconds per
        // call and per read.
        val hintClient = client.newBuilder()
            .callTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
        val request = playlistRequest(url)
        val parser = M3uParser.LineParser()
        val hints = linkedMapOf<String, M3uGroupHint>()

        hintClient.newCall(request).execute().use { response ->
            val body = response.body ?: return emptyMap()
            body.byteStream().bufferedReader().useLines { lines ->
                var sourceOrder = 0L
                lines.forEach { line ->
                    val parsed = parser.accept(line) ?: return@forEach
                    val hint = M3uGroupHint(
                        parsed.groupTitle,
                        parsed.logoUrl,
                        parsed.tvgId,
                        parsed.tvgName,
                        sourceOrder
                    )
                    // First entry wins for a repeated stream URL or name. Each hint is stored
                    // under both keys, so it can be found by URL or by normalized name.
                    hints.putIfAbsent(parsed.streamUrl, hint)
                    hints.putIfAbsent(normalizedHintKey(parsed.name), hint)
                    // Only lines the parser completes as an entry count, so sourceOrder is the
                    // entry's position in the playlist and also the cap counter.
                    sourceOrder += 1L
                    // Stop reading once the entry cap is reached.
                    if (sourceOrder >= 300_000L) return@useLines
                }
            }
        }
        return hints
    }

    private fun xtreamM3uUrl(sourceUrl: String): String? {
        val url = sourceUrl.toHttpUrlOrNull() ?: return null
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        // Without username, password and host no URL is built. The query builder encodes the
        // credentials.
        if (username.isBlank() || password.isBlank() || url.host.isNullOrBlank()) return null

        // A missing or blank output falls back to "ts".
        val output = url.queryParameter("output")?.takeUnless { it.isBlank() } ?: "ts"
        return normalizedBaseUri(sourceUrl).newBuilder()
            .addPathSegment("get.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", output)
            .build()
            .toString()
    }

    suspend fun fetchXtreamChannels(sourceUrl: String): List<ChannelEntity> {
        val url = sourceUrl.toHttpUrlOrNull() ?: return emptyList()
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        // Missing credentials or host return an empty list before any network call.
        if (username.isBlank() || password.isBlank() || url.host.isNullOrBlank()) return emptyList()

        val baseUri = normalizedBaseUri(sourceUrl)
        val output = url.queryParameter("output")?.takeUnless { it.isBlank() } ?: "ts"
        val liveGroups = fetchXtreamCategoryMap(baseUri, username, password, "get_live_categories", fallbackName = "Live TV")
        val movieGroups = fetchXtreamCategoryMap(baseUri, username, password, "get_vod_categories", fallbackName = "Movies")
        val seriesGroups = fetchXtreamCategoryMap(baseUri, username, password, "get_series_categories", fallbackName = "Series")
        println("Xtream groups fetched live=${liveGroups.size} movies=${movieGroups.size} series=${seriesGroups.size}")

        // Elapsed time covers only the three catalogue fetches, not the category lookups.
        val startedAt = System.currentTimeMillis()
        val live = fetchXtreamLiveChannels(baseUri, username, password, output, liveGroups)
        val movies = fetchXtreamVodMovies(baseUri, username, password, movieGroups)
        val series = fetchXtreamSeries(baseUri, username, password, seriesGroups)
        println(
            "Xtream catalogue fetched live=${live.size} movies=${movies.size} series=${series.size} " +
                "elapsedMs=${System.currentTimeMillis() - startedAt}"
        )
        // Result order is always live, then movies, then series.
        return live + movies + series
    }

    companion object
}
