package com.dorbeza.player.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.data.portal.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    val database: DorbeZaDatabase,
    internal val portalClient: PortalClient
) {
    /**
     * Running inside one transaction makes the replacement all-or-nothing.
     */
    internal fun replacePlaylistContentsFromTemporary(
        targetPlaylistId: Long,
        temporaryPlaylistId: Long,
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?
    ) = database.transaction {
        replacePlaylistContentsTransaction(
            realPlaylistId = targetPlaylistId,
            temporaryPlaylistId = temporaryPlaylistId,
            name = name,
            sourceIdentity = source,
            sourceType = sourceType,
            epgUrl = epgUrl,
            pin = pin,
            existingExpiresAt = expiresAt
        )
    }

    /**
     * Returns null when check-in fails or the portal sends neither a URL nor M3U content, -1 after
     * a deletion, otherwise the synced playlist id.
     */
    suspend fun syncPortalPlaylist(macAddress: String): Long? = withContext(Dispatchers.IO) {
        val portal = portalClient.checkIn(macAddress) ?: return@withContext null
        val macIdentity = "portal:$macAddress"
        if (portal.deletePlaylist) {
            // The portal identity is always included; entries are trimmed, blanks dropped and
            // duplicates removed, so at least one source is deleted.
            val sources = (portal.deleteSources + macIdentity)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            deletePlaylistsBySources(sources)
            println("DorbeZa Portal deleted local playlist for $macAddress sources=${sources.size}")
            // -1 marks a playlist removed at the portal's request
            return@withContext -1L
        }

        val syncedPlaylistId = when {
            portal.playlistUrl != null -> {
                // Looking up by either the portal identity or the URL reuses a playlist saved
                // under either source.
                val sources = listOf(macIdentity, portal.playlistUrl)
                val existingPlaylistId = database.dorbeZaDatabaseQueries
                    .getFirstPlaylistBySources(sources)
                    .executeAsOneOrNull()
                    ?.id
                val tempPlaylistId = addPlaylistFromUrl(
                    name = portal.name,
                    url = portal.playlistUrl,
                    epgUrl = portal.epgUrl,
                    pin = portal.pin,
                    sourceOverride = macIdentity
                )
                // Contents parsed under a new id are moved into the existing playlist, so the id
                // the caller already knows stays the same.
                if (existingPlaylistId != null && existingPlaylistId != tempPlaylistId) {
                    // Expiry is read from the new playlist before the replace call and passed on
                    // as the existing expiry.
                    val fetchedExpiry = database.dorbeZaDatabaseQueries.getPlaylist(tempPlaylistId).executeAsOneOrNull()?.expiresAt
                    replacePlaylistContentsFromTemporary(
                        targetPlaylistId = existingPlaylistId,
                        temporaryPlaylistId = tempPlaylistId,
                        name = portal.name,
                        source = macIdentity,
                        sourceType = PlaylistSourceType.URL,
                        epgUrl = portal.epgUrl,
                        pin = portal.pin,
                        expiresAt = fetchedExpiry
                    )
                    existingPlaylistId
                } else {
                    tempPlaylistId
                }
            }
            portal.m3uContent != null -> {
                val existingPlaylistId = database.dorbeZaDatabaseQueries
                    .getFirstPlaylistBySources(listOf(macIdentity))
                    .executeAsOneOrNull()
                    ?.id
                val result = saveParsedPlaylistFromLines(
                    name = portal.name,
                    source = macIdentity,
                    sourceType = PlaylistSourceType.URL,
                    lines = portal.m3uContent.lineSequence(),
                    epgUrl = portal.epgUrl,
                    pin = portal.pin
                )
                // No saved playlist means nothing is acknowledged and the sync returns null.
                val tempPlaylistId = result.playlistId ?: return@withContext null
                if (existingPlaylistId != null && existingPlaylistId != tempPlaylistId) {
                    replacePlaylistContentsFromTemporary(
                        targetPlaylistId = existingPlaylistId,
                        temporaryPlaylistId = tempPlaylistId,
                        name = portal.name,
                        source = macIdentity,
                        sourceType = PlaylistSourceType.URL,
                        epgUrl = portal.epgUrl,
                        pin = portal.pin,
                        expiresAt = null
                    )
                    existingPlaylistId
                } else {
                    tempPlaylistId
                }
            }
            else -> null
        }

        // Only a positive playlist id, together with both an assignment id and a token, leads to
        // acknowledgement.
        if (syncedPlaylistId != null && syncedPlaylistId > 0L && portal.assignmentId != null && portal.acknowledgementToken != null) {
            portalClient.acknowledgeAssignment(
                macAddress = macAddress,
                assignmentId = portal.assignmentId,
                acknowledgementToken = portal.acknowledgementToken
            )
        }
        syncedPlaylistId
    }

    suspend fun heartbeatPortal(
        macAddress: String,
        identityKey: String?,
        appVersion: String,
        trialStartedAt: String,
        trialDaysRemaining: Int
    ) = withContext(Dispatchers.IO) {
        portalClient.heartbeat(
            macAddress = macAddress,
            identityKey = identityKey,
            appVersion = appVersion,
            trialStartedAt = trialStartedAt,
            trialDaysRemaining = trialDaysRemaining
        )
    }

    private suspend fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        lines: Sequence<String>,
        httpStatus: Int? = null,
        epgUrl: String? = null,
        pin: String? = null,
        existingExpiresAt: Long? = null
    ): StreamedSaveResult {
        // Plain locals, read and written through lambdas, let the transaction body report the new
        // id and the running channel count back here.
        var playlistId = 0L
        val parser = M3uParser.LineParser()
        var totalChannels = 0
        try {
            database.transaction {
                saveParsedPlaylistFromLinesTransaction(
                    name = name,
                    source = source,
                    sourceType = sourceType,
                    epgUrl = epgUrl,
                    pin = pin,
                    existingExpiresAt = existingExpiresAt,
                    playlistId = { playlistId },
                    lines = lines,
                    parser = parser,
                    totalChannels = { totalChannels },
                    setPlaylistId = { playlistId = it },
                    setTotalChannels = { totalChannels += it }
                )
            }
        } catch (error: Throwable) {
            // playlistId is still 0 if the failure happened before a playlist row was assigned;
            // the original error is rethrown after the delete.
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
            throw error
        }

        // A parse that produced no channels leaves no playlist behind and reports a null id, while
        // sawContent still tells callers whether any input was seen.
        if (totalChannels == 0 && playlistId > 0L) {
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
            // A missing HTTP status is reported as 0.
            return StreamedSaveResult(playlistId = null, sawContent = parser.sawContent, httpStatus = httpStatus ?: 0)
        }

        return StreamedSaveResult(playlistId = playlistId, sawContent = parser.sawContent, httpStatus = httpStatus ?: 0)
    }

    internal suspend fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        channels: List<ChannelEntity>,
        epgUrl: String? = null,
        pin: String? = null,
        expiresAt: Long? = null
    ): Long? {
        // An empty channel list throws IllegalStateException before any transaction starts.
        if (channels.isEmpty()) error("No playable streams found in this playlist")
        // Imports of 10000 rows or more take the bulk index path and log their start.
        val useBulkIndexBuild = channels.size >= 10000
        val start = System.currentTimeMillis()
        if (useBulkIndexBuild) println("DorbeZaDb: bulk import start rows=${channels.size}")
        return database.transactionWithResult {
            saveChannelsPlaylistTransaction(
                channels = channels,
                source = source,
                sourceType = sourceType,
                name = name,
                epgUrl = epgUrl,
                pin = pin,
                existingExpiresAt = expiresAt,
                start = start,
                useBulkIndexBuild = useBulkIndexBuild
            )
        }
    }

    private fun insertChannelsInBatches(
        driver: SqlDriver,
        playlistId: Long,
        channels: List<ChannelEntity>
    ) {
        // One prefix is shared by every batch; the binder receives the batch index alongside it.
        val importUidPrefix = newChannelUid()
        // Batches of 80 rows at 11 bound parameters each keep every INSERT at no more than 880
        // parameters.
        channels.chunked(80).forEachIndexed { batchIndex, batch ->
            val placeholders = List(batch.size) { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)" }.joinToString(",")
            val sql = """
                INSERT INTO channels(
                    playlistId, channelUid, identityKey, name, streamUrl, logoUrl, groupTitle,
                    tvgId, tvgName, contentType, sourceOrder, active, missingSince
                ) VALUES $placeholders
            """.trimIndent()
            // 11 bound parameters per inserted row
            driver.execute(
                identifier = null,
                sql = sql,
                parameters = batch.size * 11
            ) { insertChannelsInBatchesBinder(batch, batchIndex, playlistId, importUidPrefix) }
        }
    }

}
