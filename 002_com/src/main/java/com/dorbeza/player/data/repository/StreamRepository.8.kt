package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class StreamRepository {
    companion object

    suspend fun fetchXtreamChannels(
        sourceUrl: String,
        tracker: PlaylistProgressTracker? = null
    ): List<ChannelEntity> {
        tracker?.stage("Loading provider categories…")
        val parsed = sourceUrl.toHttpUrlOrNull() ?: return emptyList<ChannelEntity>()
        val username = parsed.queryParameter("username").orEmpty()
        val password = parsed.queryParameter("password").orEmpty()
        // Credentials are read from the URL's query string; a blank username, password or host
        // gives an empty list, not an error.
        if (username.isBlank() || password.isBlank() || parsed.host.isBlank()) return emptyList<ChannelEntity>()

        val base = normalizedBaseUri(sourceUrl)
        // A missing or blank output parameter falls back to "ts".
        val output = parsed.queryParameter("output")?.takeIf { it.isNotBlank() } ?: "ts"

        // Categories are loaded one after another, then each section in turn.
        val liveCategories = fetchXtreamCategoryMap(base, username, password, "get_live_categories", "Live TV")
        val vodCategories = fetchXtreamCategoryMap(base, username, password, "get_vod_categories", "Movies")
        val seriesCategories = fetchXtreamCategoryMap(base, username, password, "get_series_categories", "Series")
        println(
            "Xtream groups fetched live=${liveCategories.size} movies=${vodCategories.size} series=${seriesCategories.size}"
        )
        // Taken after the category requests, so elapsedMs counts only the live, movie and series
        // fetches.
        val fetchStart = System.currentTimeMillis()

        tracker?.stage("Loading channels…")
        val live = fetchXtreamLiveChannels(base, username, password, output, liveCategories) { total ->
            reportLiveCount(tracker, total)
        }
        tracker?.stage("Loading movies…")
        val movies = fetchXtreamVodMovies(base, username, password, vodCategories) { total ->
            reportMovieCount(tracker, total)
        }
        tracker?.stage("Loading series…")
        val series = fetchXtreamSeries(base, username, password, seriesCategories) { total ->
            reportSeriesCount(tracker, total)
        }

        tracker?.publish()
        println(
            "Xtream catalogue fetched live=${live.size} movies=${movies.size} series=${series.size} elapsedMs=${System.currentTimeMillis() - fetchStart}"
        )

        // The result holds live channels first, then movies, then series.
        return live + movies + series
    }

    private fun augmentEmptyXtreamSectionsFromLive(channels: List<ChannelEntity>): List<ChannelEntity> {
        val needsMoviesRecovery = channels.none { it.contentType == ChannelContentType.MOVIE }
        val needsSeriesRecovery = channels.none { it.contentType == ChannelContentType.SERIES }
        // Recovery only runs when a whole section is absent; if both movies and series are
        // present, the input list is returned as is.
        if (!needsMoviesRecovery && !needsSeriesRecovery) return channels

        val extras = fallbackVodEntriesFromLive(
            channels,
            needsMoviesRecovery,
            needsSeriesRecovery
        )
        if (extras.isNotEmpty()) {
            val recoveredMovies = extras.count { it.contentType == ChannelContentType.MOVIE }
            val recoveredSeries = extras.count { it.contentType == ChannelContentType.SERIES }
            println("Recovered provider live-library entries: movies=$recoveredMovies shows=$recoveredSeries")
        }
        // Recovered entries go after the originals, so the original order is kept.
        return channels + extras
    }

}
