package com.dorbeza.player.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.data.portal.PortalClient
import com.dorbeza.player.data.portal.PortalStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    val database: DorbeZaDatabase,
    private val portalClient: PortalClient,
) {
    /**
     * The URL is checked before the transaction opens, so an invalid one writes nothing.
     */
    suspend fun addDirectStream(name: String, url: String): Long = withContext(Dispatchers.IO) {
        val directUrl = requireUrl(url)
        database.transactionWithResult {
            // The playlist and its single channel are written in one transaction, so neither
            // exists without the other.
            val playlistId = database.dorbeZaDatabaseQueries.insertPlaylist(
                name.ifBlank { "Direct stream" },
                directUrl,
                PlaylistSourceType.DIRECT,
                null,
                null,
                null,
                System.currentTimeMillis(),
            ).run { database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne() }
            database.dorbeZaDatabaseQueries.insertChannel(
                playlistId = playlistId,
                channelUid = newChannelUid(),
                identityKey = channelIdentityKey(ChannelContentType.LIVE, null, directUrl),
                name = name.ifBlank { "Direct stream" },
                streamUrl = directUrl,
                logoUrl = null,
                groupTitle = "Direct",
                tvgId = null,
                tvgName = null,
                contentType = ChannelContentType.LIVE,
                sourceOrder = 0L,
            )
            playlistId
        }
    }

    suspend fun syncPortalPlaylist(
        macAddress: String,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null,
    ): Long = withContext(Dispatchers.IO) {
        // Fixed fractions cover the authentication steps, before the tracker takes over for
        // saving.
        onProgress?.invoke(PlaylistImportProgress(0.02f, "Connecting Stalker portal"))
        val credentials = portalClient.authenticate(macAddress)
        onProgress?.invoke(PlaylistImportProgress(0.18f, "Authenticated portal session"))
        val playlist = portalClient.fetchPlaylist(macAddress, credentials)
        // Without an onProgress callback the tracker is null and every progress call below is
        // skipped.
        val trackedPlaylist = onProgress?.let { PlaylistProgressTracker(playlist, it) }
        trackedPlaylist?.start("Saving channel list")
        saveChannelsPlaylist(
            name = "Stalker portal",
            source = playlist.portalUrl,
            sourceType = PlaylistSourceType.STALKER_PORTAL,
            channels = playlist.channels,
            epgUrl = playlist.epgUrl,
            pin = playlist.pin,
            expiresAt = playlist.expiresAt,
            tracker = trackedPlaylist,
        ).also {
            trackedPlaylist?.saved("Portal streams saved")
        }
    }

    internal fun replacePlaylistContentsFromTemporary(
        targetPlaylistId: Long,
        temporaryPlaylistId: Long,
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        onPhase: (String) -> Unit = { },
    ) {
        database.transaction {
            val cleanedName = name.trim().ifBlank { sourceType.label }
            // Related content is removed before the channels it refers to, and the temporary
            // playlist is deleted only after its child records and channels have moved. The single
            // transaction leaves the target unchanged if any step fails.
            database.dorbeZaDatabaseQueries.deleteRelatedContentForPlaylist(targetPlaylistId)
            onPhase("Removing old channels")
            database.dorbeZaDatabaseQueries.deleteChannelsByPlaylist(targetPlaylistId)
            database.dorbeZaDatabaseQueries.clearPlaylistRecents(targetPlaylistId)
            onPhase("Finalizing favorites and history")
            // Child records move before the channels themselves.
            database.dorbeZaDatabaseQueries.movePlaylistChildRecords(
                targetPlaylistId = targetPlaylistId,
                temporaryPlaylistId = temporaryPlaylistId,
            )

            database.dorbeZaDatabaseQueries.moveChannelsToPlaylist(
                targetPlaylistId = targetPlaylistId,
                temporaryPlaylistId = temporaryPlaylistId,
            )
            onPhase("Streams linked to local list")
            database.dorbeZaDatabaseQueries.updatePlaylistAfterSync(
                id = targetPlaylistId,
                name = cleanedName,
                source = source,
                type = sourceType,
                epgUrl = epgUrl,
                pin = pin,
                expiresAt = expiresAt,
            )
            database.dorbeZaDatabaseQueries.deletePlaylist(temporaryPlaylistId)
        }
    }

    suspend fun heartbeatPortal(
        macAddress: String,
        identityKey: String?,
        appVersion: String,
        trialStartedAt: String,
        trialDaysRemaining: Int,
    ): PortalStatus =
        withContext(Dispatchers.IO) {
            portalClient.heartbeat(macAddress, identityKey, appVersion, trialStartedAt, trialDaysRemaining)
        }

    private suspend fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        lines: Sequence<String>,
        httpStatus: Int? = null,
        epgUrl: String? = null,
        pin: String? = null,
        expiresAt: Long? = null,
        tracker: PlaylistProgressTracker? = null,
    ): StreamedSaveResult {
        val lineParser = M3uParser.LineParser()
        var playlistId = 0L
        var channelCount = 0
        try {
            database.transaction {
                val cleanedName = name.trim().ifBlank { sourceType.label }
                database.dorbeZaDatabaseQueries.insertPlaylist(
                    cleanedName,
                    source,
                    sourceType,
                    epgUrl,
                    pin,
                    expiresAt,
                    System.currentTimeMillis(),
                )
                playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()

                tracker?.parsingStarted()

                lines.forEach { line ->
                    lineParser.consume(line)?.let { channel ->
                        channelCount++
                        insertParsedChannel(playlistId, channel, channelCount)
                        if (channelCount % 1000 == 0) {
                            tracker?.parsedChannel(channelCount)
                        }
                    }
                }
                // flush emits an entry still held by the parser when the lines run out.
                lineParser.flush()?.let { channel ->
                    channelCount++
                    insertParsedChannel(playlistId, channel, channelCount)
                    if (channelCount % 1000 == 0) {
                        tracker?.parsedChannel(channelCount)
                    }
                }
                // A final report always gives the exact total, even when it is not a multiple of
                // 1000, and may repeat the last 1000-step count.
                if (channelCount > 0) {
                    tracker?.parsedChannel(channelCount)
                }
            }
        } catch (error: Throwable) {
            // playlistId is still 0 if the failure happens before the playlist row is inserted.
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
            throw error
        }

        // A source that yields no channels leaves no playlist behind and returns a null id;
        // sawContent still tells whether any lines were recognised.
        if (channelCount == 0 && playlistId > 0L) {
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
            return StreamedSaveResult(playlistId = null, sawContent = lineParser.sawContent, httpStatus = httpStatus ?: 0)
        }

        return StreamedSaveResult(playlistId = playlistId, sawContent = lineParser.sawContent, httpStatus = httpStatus ?: 0)
    }

    internal suspend fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        channels: List<ChannelEntity>,
        epgUrl: String? = null,
        pin: String? = null,
        expiresAt: Long? = null,
        tracker: PlaylistProgressTracker? = null,
    ): Long {
        // An empty list is rejected before any row is written.
        if (channels.isEmpty()) error("No playable streams found in this playlist")
        val largeImport = channels.size >= LARGE_IMPORT_THRESHOLD
        val started = System.currentTimeMillis()
        if (largeImport) {
            println("DorbeZaDb: bulk import start rows=${channels.size}")
        }
        return database.transactionWithResult {
            val cleanedName = name.trim().ifBlank { sourceType.label }
            database.dorbeZaDatabaseQueries.insertPlaylist(
                cleanedName,
                source,
                sourceType,
                epgUrl,
                pin,
                expiresAt,
                System.currentTimeMillis(),
            )
            // lastInsertRowId is read inside the same transaction as the insert, so it returns
            // this playlist's id.
            val playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()

            tracker?.phase("Writing streams", PlaylistImportProgress.SAVING_START, PlaylistImportProgress.SAVING_END)

            val driver = database.dorbeZaDatabaseQueries.driver
            insertChannelsInBatches(driver, playlistId, channels) { savedCount ->
                tracker?.importedRows(savedCount, channels.size)
            }

            if (largeImport) {
                println("DorbeZaDb: bulk import rows inserted in ${System.currentTimeMillis() - started}ms")
            }
            playlistId
        }
    }

    /**
     * Inserts [channels] into [playlistId] with multi-row INSERT statements of
     * [INSERT_BATCH_SIZE] rows each, reporting the saved count after every batch.
     */
    private fun insertChannelsInBatches(
        driver: SqlDriver,
        playlistId: Long,
        channels: List<ChannelEntity>,
        onProgress: (Int) -> Unit = {},
    ) {
        val importUidPrefix = newChannelUid()
        channels.chunked(INSERT_BATCH_SIZE).forEachIndexed { batchIndex, batch ->
            val placeholders = List(batch.size) { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)" }.joinToString(",")
            val sql = """
                INSERT INTO channels(
                    playlistId, channelUid, identityKey, name, streamUrl, logoUrl, groupTitle,
                    tvgId, tvgName, contentType, sourceOrder, active, missingSince
                ) VALUES $placeholders
            """.trimIndent()
            // The parameter count must match the placeholders, which have 11 bound values per row,
            // so a full batch binds 880 and a final batch of 10 rows binds 110.
            driver.execute(null, sql, batch.size * 11) {
                batch.forEachIndexed { rowIndex, channel ->
                    val base = rowIndex * 11
                    // sourceOrder keeps its position across batches: batch 2, row 5 gives 2 * 80 +
                    // 5 = 165.
                    val sourceOrder = (batchIndex * INSERT_BATCH_SIZE + rowIndex).toLong()
                    bindLong(base, playlistId)
                    // The shared prefix plus sourceOrder gives each row in this import a distinct
                    // channelUid, such as "<prefix>_165".
                    bindString(base + 1, importUidPrefix + "_" + sourceOrder.toString())
                    bindString(base + 2, channel.identityKey)
                    bindString(base + 3, channel.name)
                    bindString(base + 4, channel.streamUrl)
                    bindString(base + 5, channel.logoUrl)
                    bindString(base + 6, channel.groupTitle)
                    bindString(base + 7, channel.tvgId)
                    bindString(base + 8, channel.tvgName)
                    // The enum ordinal is stored, so reordering ChannelContentType changes the
                    // meaning of rows already saved.
                    bindLong(base + 9, channel.contentType.ordinal.toLong())
                    bindLong(base + 10, sourceOrder)
                }
            }
            // Reports a running total capped at the list size: 170 channels report 80, 160, then
            // 170.
            onProgress(minOf((batchIndex + 1) * INSERT_BATCH_SIZE, channels.size))
        }
    }

    private companion object {
        /** Channel count from which an import is logged as a bulk import. */
        const val LARGE_IMPORT_THRESHOLD: Int = 10_000

        /** Rows per INSERT statement; 11 bound parameters per row gives 880 per statement. */
        const val INSERT_BATCH_SIZE: Int = 80
    }
}
