/*
 * Deletes the playlists for a set of sources, together with their channels, their EPG entries and
 * any favourites left without a channel, all in one database transaction under a mutex. Before
 * deleting, it counts the matching channels against the total to choose one of three paths: a full
 * wipe, a driver table reset for full wipes of at least 10,000 rows, or dropping and rebuilding
 * the indexes for partial deletes that large.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.sync.withLock

internal suspend fun StreamRepository.deletePlaylistsBySourcesBody(sources: List<String>) {
    // Trimming, dropping blanks and removing duplicates turns ["a ", "a", " "] into ["a"], and an
    // all-blank input returns before the lock is taken.
    val normalizedSources = sources
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (normalizedSources.isEmpty()) return

    // Because two deletions can't overlap, each one's counts match what its own transaction
    // deletes.
    playlistDeletionMutex.withLock {
        val totalChannels = database.dorbeZaDatabaseQueries.countAllChannels().executeAsOne()
        val channelsToDelete = database.dorbeZaDatabaseQueries
            .countChannelsForPlaylistSources(normalizedSources)
            .executeAsOne()
        // A full wipe needs at least one match, so 0 of 0 channels takes the per-source path.
        val deletesEntireCatalog = channelsToDelete > 0 && channelsToDelete == totalChannels
        // Large full wipes reset the table through the driver instead of deleting row by row.
        val useDriverTableReset = deletesEntireCatalog &&
            channelsToDelete >= 10_000L &&
            sqlDriver != null
        // Large partial deletes drop the bulk indexes first and rebuild them afterwards.
        val useBulkDelete = !useDriverTableReset &&
            channelsToDelete >= 10_000L
        val startedAt = System.currentTimeMillis()
        println(
            "DorbeZaDb: source delete start sources=${normalizedSources.size} " +
                "rows=$channelsToDelete total=$totalChannels truncate=$deletesEntireCatalog",
        )
        database.dorbeZaDatabaseQueries.transaction {
            if (useBulkDelete) dropBulkChannelIndexes()
            try {
                if (deletesEntireCatalog) {
                    database.dorbeZaDatabaseQueries.deleteAllEpg()
                    if (useDriverTableReset) {
                        // The !! holds because useDriverTableReset is only true when sqlDriver is
                        // non-null.
                        resetChannelsTable(sqlDriver!!)
                        database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                    } else {
                        database.dorbeZaDatabaseQueries.deleteAllChannels()
                    }
                } else {
                    database.dorbeZaDatabaseQueries.deleteEpgForPlaylistSources(normalizedSources)
                    database.dorbeZaDatabaseQueries.deleteChannelsForPlaylistSources(normalizedSources)
                }
                database.dorbeZaDatabaseQueries.deletePlaylistsBySource(normalizedSources)
                database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
            } finally {
                // Running this in finally rebuilds the dropped indexes even when a delete throws,
                // before the exception leaves the transaction.
                if (useBulkDelete) createBulkChannelIndexes()
            }
        }
        println(
            "DorbeZaDb: source delete complete sources=${normalizedSources.size} " +
                "rows=$channelsToDelete elapsedMs=${System.currentTimeMillis() - startedAt}",
        )
    }
}
