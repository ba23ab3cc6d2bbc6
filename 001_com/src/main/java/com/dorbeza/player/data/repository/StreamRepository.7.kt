package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class StreamRepository(val database: DorbeZaDatabase) {

    companion object

    suspend fun reloadEpg(playlistId: Long, userAgent: String = "IPTVSmartersPro") =
        withContext(Dispatchers.IO) {
            val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
                ?: error("Playlist not found")
            val xmltvUrl = playlist.epgUrl?.trim()?.takeIf { it.isNotBlank() }
                ?: xtreamXmltvUrl(playlist.source)
                ?: error("No EPG URL saved for this playlist. Re-add it with an EPG URL.")
            // Staging is cleared first so rows left by an earlier failed run are never counted or
            // promoted with this one.
            database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
            var stagedCount = 0
            try {
                // The callback may run several times; each batch is staged in its own transaction
                // and stagedCount sums them.
                fetchAndParseEpg(xmltvUrl, playlistId, userAgent) { programmes ->
                    database.transaction {
                        programmes.forEach { epg ->
                            database.dorbeZaDatabaseQueries.insertStagedEpgProgramme(
                                playlistId = epg.playlistId,
                                channelId = epg.channelId,
                                channelName = epg.channelName,
                                title = epg.title,
                                subtitle = epg.subtitle,
                                description = epg.description,
                                startTime = epg.startMillis,
                                stopTime = epg.stopMillis,
                            )
                        }
                    }
                    stagedCount += programmes.size
                }
                // Throwing here skips the swap, so an empty feed never wipes the current guide;
                // the catch clears staging.
                if (stagedCount == 0) {
                    error("EPG loaded but contained no programmes. Check the URL is a valid XMLTV feed.")
                }
                // Atomically swap: delete old, promote staged, clear staging
                database.transaction {
                    // Live rows go first, then staged rows are copied in, all in one transaction,
                    // so readers see either the old guide or the new one.
                    database.dorbeZaDatabaseQueries.deleteEpgProgrammes(playlistId)
                    database.dorbeZaDatabaseQueries.promoteStagedEpgProgrammes(playlistId)
                    database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                }
            } catch (e: Exception) {
                // Keep existing data; just clean up staging
                database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                // Rethrown after cleanup so the caller still sees why the reload failed.
                throw e
            }
        }

    suspend fun prefetchPlaylistEpg(
        playlistId: Long,
        userAgent: String = "IPTVSmartersPro",
    ) {
        withContext(Dispatchers.IO) {
            val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull() ?: return@withContext
            val hasXmltvUrl = !playlist.epgUrl?.trim().isNullOrBlank()
            // Xtream sources without a saved XMLTV URL are not bulk-loaded here.
            if (isXtreamSource(playlist.source) && !hasXmltvUrl) {
                return@withContext
            }
            // Prefetch is best-effort: any failure from reloadEpg is discarded.
            runCatching {
                reloadEpg(playlistId, userAgent)
            }
        }
    }

    suspend fun reloadChannelEpg(
        channel: ChannelFavouriteRow,
        userAgent: String = "IPTVSmartersPro",
        forceRefresh: Boolean = false,
    ): Int = withContext(Dispatchers.IO) {
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(channel.playlistId).executeAsOneOrNull()
            ?: return@withContext 0
        val now = System.currentTimeMillis()
        val existingFutureCount = database.dorbeZaDatabaseQueries
            .countFutureProgrammesForChannel(
                playlistId = channel.playlistId,
                now = now,
                channelId = channel.tvgId,
                channelName = channel.tvgName,
                channelTitle = channel.name,
            )
            .executeAsOne()
            .toInt()
        // Four or more upcoming programmes count as fresh unless forceRefresh is set.
        val freshEnough = !forceRefresh && existingFutureCount >= 4
        if (freshEnough) {
            return@withContext existingFutureCount
        }

        val xtreamEpgUrl = xtreamChannelEpgUrl(playlist.source, channel.streamUrl)
        // Only whether each URL parses and its query key names are logged, not the values.
        if (xtreamEpgUrl == null) {
            val sourceUrl = playlist.source.toHttpUrlOrNull()
            val streamUrl = channel.streamUrl.toHttpUrlOrNull()
            println(
                "DorbeZaEpg: endpoint unavailable " +
                    "sourceIsHttp=${sourceUrl != null} " +
                    "sourceQueryKeys=${sourceUrl?.queryParameterNames} " +
                    "streamIsHttp=${streamUrl != null} " +
                    "streamQueryKeys=${streamUrl?.queryParameterNames}"
            )
            return@withContext existingFutureCount
        }

        val programmes = fetchXtreamEpgListings(xtreamEpgUrl, channel, userAgent)
            .filter { it.stopMillis > now }

        // Existing rows are kept unless the fetch adds more, or a forced fetch returns any. For
        // example, 3 existing and 3 fetched without force returns 3 unchanged.
        if (programmes.size <= existingFutureCount && (!forceRefresh || programmes.isEmpty())) {
            return@withContext maxOf(existingFutureCount, programmes.size)
        }

        // Delete and insert share one transaction so the channel is never left empty.
        database.transaction {
            database.dorbeZaDatabaseQueries.deleteEpgProgrammesForChannel(
                playlistId = channel.playlistId,
                channelId = channel.tvgId,
                channelName = channel.tvgName,
                channelTitle = channel.name,
            )
            programmes.forEach { programme ->
                database.dorbeZaDatabaseQueries.insertEpgProgramme(
                    playlistId = programme.playlistId,
                    channelId = programme.channelId,
                    channelName = programme.channelName,
                    title = programme.title,
                    subtitle = programme.subtitle,
                    description = programme.description,
                    startTime = programme.startMillis,
                    stopTime = programme.stopMillis,
                )
            }
        }
        programmes.size
    }

}
