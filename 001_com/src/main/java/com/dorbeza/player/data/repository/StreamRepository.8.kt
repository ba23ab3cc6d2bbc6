package com.dorbeza.player.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StreamRepository internal constructor(
    val database: DorbeZaDatabase,
    private val sqlDriver: SqlDriver?,
    private val playlistDeletionMutex: Mutex,
) {
    suspend fun deletePlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        // Counts are read under the same lock as the delete, so another deletion cannot change
        // them in between.
        playlistDeletionMutex.withLock {
        val queries = database.dorbeZaDatabaseQueries
        val totalCount = queries.countAllChannels().executeAsOne()
        val playlistCount = queries.countChannelsForPlaylist(playlistId).executeAsOne()
        // A playlist with no channels in an empty table would otherwise match 0 == 0 and take the
        // truncate path.
        val deletingEverything = playlistCount > 0 && playlistCount == totalCount
        // The table is dropped and recreated only when this playlist owns every row, there are at
        // least DELETE_CHUNK_SIZE of them, and a raw driver is available.
        val fastTableReset = deletingEverything && playlistCount >= DELETE_CHUNK_SIZE && sqlDriver != null
        // The fast reset rebuilds indexes itself, so index dropping is only for large deletes that
        // keep the table.
        val useBulkIndexBuild = !fastTableReset && playlistCount >= DELETE_CHUNK_SIZE
        val started = System.currentTimeMillis()
        println("DorbeZaDb: delete start playlist=$playlistId rows=$playlistCount total=$totalCount truncate=$deletingEverything")
        queries.transaction {
            if (useBulkIndexBuild) dropBulkChannelIndexes()
            try {
                if (deletingEverything) {
                    queries.deleteAllEpg()
                    if (fastTableReset) {
                        // Dropping and recreating the table is faster than deleting every row.
                        resetChannelsTable(sqlDriver!!)
                        // The raw driver DROP bypasses the generated queries, so channel listeners
                        // are told of the change here.
                        queries.notifyChannelsChanged()
                    } else {
                        queries.deleteAllChannels()
                    }
                } else {
                    queries.deleteEpgForPlaylist(playlistId)
                    queries.deleteChannelsForPlaylist(playlistId)
                }
                queries.deletePlaylist(playlistId)
                // Runs after the channels are gone so favourites pointing at deleted channels are
                // removed.
                queries.deleteOrphanFavourites()
            } finally {
                // Runs whether or not the deletes throw, so the indexes dropped above are always
                // recreated.
                if (useBulkIndexBuild) createBulkChannelIndexes()
            }
        }
        println("DorbeZaDb: delete complete playlist=$playlistId rows=$playlistCount elapsedMs=${System.currentTimeMillis() - started}")
        }
    }

    internal suspend fun deletePlaylistsBySources(sources: List<String>) = withContext(Dispatchers.IO) {
            deletePlaylistsBySourcesWork(sources = sources, resetChannelsTable = ::resetChannelsTable)
        }

    private fun resetChannelsTable(driver: SqlDriver) {
        driver.execute(null, "DROP TABLE channels", 0)
        driver.execute(
            null,
            """
            CREATE TABLE channels (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                playlistId INTEGER NOT NULL,
                name TEXT NOT NULL,
                streamUrl TEXT NOT NULL,
                logoUrl TEXT,
                groupTitle TEXT,
                tvgId TEXT,
                tvgName TEXT,
                contentType TEXT NOT NULL,
                sourceOrder INTEGER NOT NULL DEFAULT 0,
                channelUid TEXT NOT NULL,
                identityKey TEXT NOT NULL,
                active INTEGER NOT NULL DEFAULT 1,
                missingSince INTEGER,
                FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
            )
            """.trimIndent(),
            0,
        )
        // Dropping the table also removed its indexes.
        createBulkChannelIndexes()
    }

    suspend fun deleteAllPlaylists() = withContext(Dispatchers.IO) {
        playlistDeletionMutex.withLock {
        val queries = database.dorbeZaDatabaseQueries
        queries.transaction {
            // Recordings are cleared before channels and playlists.
            queries.deleteAllRecordingEntries()
            queries.deleteAllRecordingRules()
            queries.deleteAllEpg()
            queries.deleteAllChannels()
            queries.deleteAllPlaylists()
            queries.deleteOrphanFavourites()
        }
        }
    }

    private fun dropBulkChannelIndexes() {
        val queries = database.dorbeZaDatabaseQueries
        queries.dropChannelIndexPlaylistUid()
        queries.dropChannelIndexPlaylistIdentity()
        queries.dropChannelIndexPlaylistStream()
        queries.dropChannelIndexPlaylistTvg()
        queries.dropChannelIndexPlaylistNameGroup()
        queries.dropChannelIndexActiveContentOrder()
        // Both the original and the rebuilt index names are dropped, so neither set is kept up to
        // date during the delete.
        queries.dropRebuiltChannelIndexPlaylistUid()
        queries.dropRebuiltChannelIndexPlaylistIdentity()
        queries.dropRebuiltChannelIndexPlaylistStream()
        queries.dropRebuiltChannelIndexPlaylistTvg()
        queries.dropRebuiltChannelIndexPlaylistNameGroup()
        queries.dropRebuiltChannelIndexActiveContentOrder()
    }

    private fun createBulkChannelIndexes() {
        val queries = database.dorbeZaDatabaseQueries
        createBulkChannelIndexesBuild("playlist_uid", queries::playlistUidIndex)
        createBulkChannelIndexesBuild("playlist_identity", queries::playlistIdentityIndex)
        createBulkChannelIndexesBuild("playlist_stream", queries::playlistStreamIndex)
        createBulkChannelIndexesBuild("playlist_tvg", queries::playlistTvgIndex)
        createBulkChannelIndexesBuild("playlist_name_group", queries::playlistNameGroupIndex)
        createBulkChannelIndexesBuild("active_content_order", queries::activeContentOrderIndex)
    }

    suspend fun clearRecent(): Unit = withContext(Dispatchers.IO) { database.dorbeZaDatabaseQueries.clearRecent() }

    suspend fun repairContentClassification(): Unit = withContext(Dispatchers.IO) {
            val queries = database.dorbeZaDatabaseQueries
            queries.repairAdultBuckets()
            queries.repairSportBuckets()
            queries.repairMovieBuckets()
            queries.repairMoviesByStreamUrl()
            queries.repairVodafoneFalseMovies()
            queries.repairSeriesBuckets()
            queries.repairSeriesByEpisodeMarker()
            queries.repairSeriesByApiUrl()
    }

    private companion object {
        const val DELETE_CHUNK_SIZE = 10_000
    }
}
