package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.EpgProgrammeEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class StreamRepository(
    private val database: DorbeZaDatabase
) {
    /**
     * One refresh at a time, so a second run cannot clear or promote the staged rows while another
     * run is still writing them.
     */
    private val epgRefreshMutex = Mutex()

    companion object

    suspend fun reloadEpg(playlistId: Long, userAgent: String = "IPTVSmartersPro") = withContext(Dispatchers.IO) {
        epgRefreshMutex.withLock {
            val playlist = getDatabase().dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
                ?: throw IllegalStateException("Playlist not found")
            val epgUrl = playlist.epgUrl?.trim()?.takeIf { it.isNotBlank() }
                ?: xtreamXmltvUrl(playlist.source)
                ?: throw IllegalStateException("No EPG URL saved for this playlist. Re-add it with an EPG URL.")

            // Programmes are staged first and only promoted once the whole feed has been parsed.
            getDatabase().dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
            var collectedCount = 0
            try {
                // Each parsed batch is committed in its own transaction, so a large feed is never
                // held in one transaction.
                fetchAndParseEpg(epgUrl, playlistId, userAgent) { programmes ->
                    getDatabase().transaction {
                        programmes.forEach { entity ->
                            getDatabase().dorbeZaDatabaseQueries.insertStagedEpgProgramme(
                                playlistId = entity.playlistId,
                                channelId = entity.channelId,
                                channelName = entity.channelName,
                                title = entity.title,
                                subtitle = entity.subtitle,
                                description = entity.description,
                                startMillis = entity.startMillis,
                                stopMillis = entity.stopMillis
                            )
                        }
                    }
                    collectedCount += programmes.size
                }
                // An empty feed throws here, before promotion, so the programmes already stored
                // stay in place.
                if (collectedCount == 0) {
                    throw IllegalStateException("EPG loaded but contained no programmes. Check the URL is a valid XMLTV feed.")
                }
                // Delete, promote and clear happen in one transaction, so readers see either the
                // old guide or the new one, never an empty gap.
                getDatabase().transaction {
                    getDatabase().dorbeZaDatabaseQueries.deleteEpgProgrammes(playlistId)
                    getDatabase().dorbeZaDatabaseQueries.promoteStagedEpgProgrammes(playlistId)
                    getDatabase().dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                }
            } catch (error: Exception) {
                getDatabase().dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                throw error
            }
        }
    }

    suspend fun prefetchPlaylistEpg(playlistId: Long, userAgent: String = "IPTVSmartersPro"): Boolean = withContext(Dispatchers.IO) {
        val playlist = getDatabase().dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
            ?: return@withContext false

        val configuredEpgUrl = playlist.epgUrl?.trim()?.takeIf { it.isNotBlank() }
        val autoDetectedEpgUrl = xtreamXmltvUrl(playlist.source)
        // A configured URL equal to the auto-detected one does not count as an override.
        val hasFullEpgOverride = configuredEpgUrl != null && configuredEpgUrl != autoDetectedEpgUrl
        // Xtream sources without a separate full EPG URL return false and fetch nothing here.
        if (isXtreamSource(playlist.source) && !hasFullEpgOverride) {
            return@withContext false
        }

        reloadEpg(playlistId, userAgent)
        true
    }

    suspend fun reloadChannelEpg(
        channel: ChannelFavouriteRow,
        userAgent: String = "IPTVSmartersPro",
        forceRefresh: Boolean = false
    ): Int = withContext(Dispatchers.IO) {
        val playlist = getDatabase().dorbeZaDatabaseQueries.getPlaylist(channel.playlistId).executeAsOneOrNull()
            ?: return@withContext 0

        val now = System.currentTimeMillis()
        val existingFutureCount = getDatabase().dorbeZaDatabaseQueries.countFutureProgrammesForChannel(
            channel.playlistId,
            now,
            channel.tvgId,
            channel.tvgName,
            channel.name
        ).executeAsOne().toInt()
        // Four or more programmes still to come counts as fresh enough, unless a refresh is
        // forced.
        if (!forceRefresh && existingFutureCount >= 4) {
            return@withContext existingFutureCount
        }

        val endpoint = xtreamChannelEpgUrl(playlist.source, channel.streamUrl)
            ?: run {
                val source = playlist.source.toHttpUrlOrNull()
                val stream = channel.streamUrl.toHttpUrlOrNull()
                println(
                    "DorbeZaEpg: endpoint unavailable sourceIsHttp=" + (source != null) +
                        " sourceQueryKeys=" + source?.queryParameterNames +
                        " streamIsHttp=" + (stream != null) +
                        " streamQueryKeys=" + stream?.queryParameterNames
                )
                // With no endpoint, the stored count is returned and nothing is changed.
                return@withContext existingFutureCount
            }

        val programmes = fetchXtreamEpgListings(endpoint, channel, userAgent)
        // This uses stop time, so a programme airing now counts as future.
        val futureCount = programmes.count { it.stopMillis > now }
        // Without force, data is replaced only when the fetch has strictly more future programmes.
        // With force, equal counts also replace, but only if the fetch is non-empty. Example: 3
        // stored and 3 fetched keeps the stored 3 unless forced.
        if (
            futureCount <= existingFutureCount &&
            (!forceRefresh || futureCount < existingFutureCount || programmes.isEmpty())
        ) {
            return@withContext maxOf(existingFutureCount, futureCount)
        }

        getDatabase().transaction {
            getDatabase().dorbeZaDatabaseQueries.deleteEpgProgrammesForChannel(
                playlistId = channel.playlistId,
                channelId = channel.tvgId,
                channelName = channel.tvgName,
                alternateChannelName = channel.name
            )
            programmes.forEach { programme ->
                getDatabase().dorbeZaDatabaseQueries.insertEpgProgramme(
                    playlistId = programme.playlistId,
                    channelId = programme.channelId,
                    channelName = programme.channelName,
                    title = programme.title,
                    subtitle = programme.subtitle,
                    description = programme.description,
                    startMillis = programme.startMillis,
                    stopMillis = programme.stopMillis
                )
            }
        }
        futureCount
    }

    suspend fun providerReplayUrl(
        channel: ChannelFavouriteRow,
        programme: EpgProgrammeEntity,
        userAgent: String
    ): String? = withContext(Dispatchers.IO) {
        // Live stream URLs end in <user>/<pass>/<streamId>.<ext>; replays use the provider's timeshift path.
        val stream = channel.streamUrl.toHttpUrlOrNull() ?: return@withContext null
        val segments = stream.pathSegments.filter { it.isNotEmpty() }
        if (segments.size < 3) {
            return@withContext null
        }
        // Only the last three segments are used, so any path prefix before them is ignored.
        val (username, password, streamFile) = segments.takeLast(3)
        val streamId = streamFile.substringBeforeLast('.')
        // Whole minutes, rounded down, with a floor of 1. Example: 90 s gives 1, and 150 s gives
        // 2.
        val durationMinutes = ((programme.stopMillis - programme.startMillis) / 60_000L).coerceAtLeast(1L)
        // This is formatted in the device's default time zone.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(programme.startMillis))
        HttpUrl.Builder()
            .scheme(stream.scheme)
            .host(stream.host)
            .port(stream.port)
            .addPathSegment("timeshift")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment(durationMinutes.toString())
            .addPathSegment(start)
            .addPathSegment("$streamId.ts")
            .build()
            .toString()
    }

}
