package com.dorbeza.player.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistEntity
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StreamRepository(
    val database: DorbeZaDatabase = DorbeZaBackend.database,
    private val sqlDriver: SqlDriver? = DorbeZaBackend.sqlDriver,
    private val client: HttpClient = DorbeZaBackend.httpClient,
    private val epgEnabled: Boolean = false,
    private val playlistDeletionMutex: Mutex = DorbeZaBackend.playlistDeletionMutex
) {
    suspend fun deletePlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        // The shared mutex keeps deletions one at a time, so the counts below still hold when the
        // deletes run.
        playlistDeletionMutex.withLock {
            val totalChannels = database.dorbeZaDatabaseQueries.countAllChannels().executeAsOne()
            val channelsForPlaylist = database.dorbeZaDatabaseQueries.countChannelsForPlaylist(playlistId).executeAsOne()
            // A playlist counts as a full delete only when it owns every channel row. A playlist
            // with zero channels takes the per-playlist path.
            val fullPlaylistDelete = channelsForPlaylist > 0 && channelsForPlaylist == totalChannels
            // Dropping and recreating the table is used only for 10,000 or more rows, and only
            // when a raw driver was supplied.
            val useTruncate = fullPlaylistDelete && channelsForPlaylist >= 10_000 && sqlDriver != null
            // Example: 12,000 rows out of 50,000 total is not a full delete, so the indexes are
            // dropped, the rows deleted, and the indexes rebuilt.
            val useIndexOptimization = !useTruncate && channelsForPlaylist >= 10_000
            val started = System.currentTimeMillis()
            println("DorbeZaDb: delete start playlist=$playlistId rows=$channelsForPlaylist total=$totalChannels truncate=$fullPlaylistDelete")
            database.dorbeZaDatabaseQueries.transaction {
                if (useIndexOptimization) dropBulkChannelIndexes()
                try {
                    if (fullPlaylistDelete) {
                        database.dorbeZaDatabaseQueries.deleteAllEpg()
                        if (useTruncate) {
                            // useTruncate is only true when sqlDriver is non-null.
                            resetChannelsTable(sqlDriver!!)
                            // Raw driver statements bypass the generated queries, so channel
                            // observers are notified explicitly.
                            database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                        } else {
                            database.dorbeZaDatabaseQueries.deleteAllChannels()
                        }
                    } else {
                        database.dorbeZaDatabaseQueries.deleteEpgForPlaylist(playlistId)
                        database.dorbeZaDatabaseQueries.deleteChannelsForPlaylist(playlistId)
                    }
                    database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
                    database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
                } finally {
                    // The indexes are rebuilt in finally, so they come back even when a delete
                    // throws.
                    if (useIndexOptimization) createBulkChannelIndexes()
                }
            }
            println("DorbeZaDb: delete complete playlist=$playlistId rows=$channelsForPlaylist elapsedMs=${System.currentTimeMillis() - started}")
        }
    }

    internal suspend fun deletePlaylistsBySources(sources: List<String>) = withContext(Dispatchers.IO) {
        for (source in sources) {
            // executeAsOne throws when no playlist has this source. Each source is deleted under
            // its own lock and transaction, so earlier sources stay deleted if a later one fails.
            deletePlaylist(database.dorbeZaDatabaseQueries.selectPlaylistIdBySource(source).executeAsOne())
        }
    }

    private fun resetChannelsTable(driver: SqlDriver) {
        driver.execute(null, "DROP TABLE channels", 0)
        // This must match the generated channels schema. Dropping the table also dropped its
        // indexes, which are recreated next.
        driver.execute(null, "CREATE TABLE channels (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    playlistId INTEGER NOT NULL,\n    name TEXT NOT NULL,\n    streamUrl TEXT NOT NULL,\n    logoUrl TEXT,\n    groupTitle TEXT,\n    tvgId TEXT,\n    tvgName TEXT,\n    contentType TEXT NOT NULL,\n    sourceOrder INTEGER NOT NULL DEFAULT 0,\n    channelUid TEXT NOT NULL,\n    identityKey TEXT NOT NULL,\n    active INTEGER NOT NULL DEFAULT 1,\n    missingSince INTEGER,\n    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE\n)", 0)
        createBulkChannelIndexes()
    }

    suspend fun deleteAllPlaylists() = withContext(Dispatchers.IO) {
        playlistDeletionMutex.withLock {
            database.dorbeZaDatabaseQueries.transaction {
                // Dependent rows go first, and playlists are deleted after their channels.
                database.dorbeZaDatabaseQueries.deleteAllRecordingEntries()
                database.dorbeZaDatabaseQueries.deleteAllRecordingRules()
                database.dorbeZaDatabaseQueries.deleteAllEpg()
                database.dorbeZaDatabaseQueries.deleteAllChannels()
                database.dorbeZaDatabaseQueries.deleteAllPlaylists()
                database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
            }
        }
    }

    private fun dropBulkChannelIndexes() {
        database.dorbeZaDatabaseQueries.run {
            dropChannelIndexPlaylistUid()
            dropChannelIndexPlaylistIdentity()
            dropChannelIndexPlaylistStream()
            dropChannelIndexPlaylistTvg()
            dropChannelIndexPlaylistNameGroup()
            dropChannelIndexActiveContentOrder()
            dropRebuiltChannelIndexPlaylistUid()
            dropRebuiltChannelIndexPlaylistIdentity()
            dropRebuiltChannelIndexPlaylistStream()
            dropRebuiltChannelIndexPlaylistTvg()
            dropRebuiltChannelIndexPlaylistNameGroup()
            dropRebuiltChannelIndexActiveContentOrder()
        }
    }

    private fun createBulkChannelIndexes() {
        val queries = database.dorbeZaDatabaseQueries
        // A failed index build is logged, not thrown, so the remaining indexes still build and
        // nothing escapes the finally block.
        fun build(name: String, action: () -> Unit) {
            runCatching(action).onFailure { println("DorbeZa: $name rebuild failed ${it.message}") }
        }
        build("playlist_uid") { queries.createChannelIndexPlaylistUid() }
        build("playlist_identity") { queries.createChannelIndexPlaylistIdentity() }
        build("playlist_stream") { queries.createChannelIndexPlaylistStream() }
        build("playlist_tvg") { queries.createChannelIndexPlaylistTvg() }
        build("playlist_name_group") { queries.createChannelIndexPlaylistNameGroup() }
        build("active_content_order") { queries.createChannelIndexActiveContentOrder() }
    }

    suspend fun clearRecent() = withContext(Dispatchers.IO) {
        database.dorbeZaDatabaseQueries.clearRecent()
    }

    suspend fun repairContentClassification() = withContext(Dispatchers.IO) {
        database.dorbeZaDatabaseQueries.run {
            repairAdultBuckets()
            repairSportBuckets()
            repairMovieBuckets()
            repairMoviesByStreamUrl()
            repairVodafoneFalseMovies()
            repairSeriesBuckets()
            repairSeriesByEpisodeMarker()
            repairSeriesByApiUrl()
        }
    }

    suspend fun discoverMissingPortalSeries(playlistId: Long, macAddress: String): Boolean = withContext(Dispatchers.IO) {
        // Reclassification runs first, so misfiled series rows are counted before deciding whether
        // to sync.
        repairContentClassification()
        val hasSeries = database.dorbeZaDatabaseQueries
            .observeContentPreview(playlistId, ChannelContentType.SERIES, 1)
            .executeAsList()
            .isNotEmpty()
        if (hasSeries) return@withContext true
        println("DorbeZaShows: no series in portal playlist; refreshing Xtream series catalogue")
        // The sync may return a different id, so series are checked under that id. A null result
        // means no series.
        val refreshedId = syncPortalPlaylist(macAddress) ?: return@withContext false
        database.dorbeZaDatabaseQueries
            .observeContentPreview(refreshedId, ChannelContentType.SERIES, 1)
            .executeAsList()
            .isNotEmpty()
    }

    suspend fun refreshPlaylistExpirations(playlists: List<PlaylistEntity>) = withContext(Dispatchers.IO) {
        // Only URL playlists with a source and no stored expiry are looked up. A parse or fetch
        // failure skips just that playlist.
        playlists.filter { it.type == PlaylistTypeName.M3U_URL && it.source.isNotBlank() && it.expirationDateMillis == null }.forEach { playlist ->
            val config = parseXtreamSource(playlist.source) ?: return@forEach
            val expirationDate = fetchM3uExpiryDateMillis(client, config.user.urlPart(), config.password.urlPart(), config.base) ?: return@forEach
            database.dorbeZaDatabaseQueries.updatePlaylistExpiration(playlist.id, expirationDate)
        }
    }

    suspend fun refreshPortalPlaylistMetadata(playlistId: Long, macAddress: String) = withContext(Dispatchers.IO) {
        // A missing profile or expiry leaves the stored expiration unchanged.
        val expiryMillis = fetchStalkerProfile(client, macAddress)?.expiryMillis ?: return@withContext
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(playlistId, expiryMillis)
    }

}
