package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.data.parser.XmltvParser
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamRepository(
    private val database: DorbeZaDatabase,
    private val sqlDriver: SqlDriver? = null,
    private val xmltvParser: XmltvParser = XmltvParser(),
    private val client: OkHttpClient = OkHttpClient(),
) {
    private fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        parentalPin: String?,
        expiresAt: Long?,
        channels: List<ChannelEntity>,
        emitBulkLogs: Boolean,
    ): Long {
        // Dropping indexes and inserting through the raw driver happens only when bulk logging is
        // requested and a driver was supplied. Otherwise rows go in one at a time through the
        // generated queries.
        val useBulkIndexBuild = emitBulkLogs && sqlDriver != null
        val startedAt = System.currentTimeMillis()
        return database.transactionWithResult {
            if (useBulkIndexBuild) {
                dropBulkChannelIndexes()
            }
            // A blank name becomes "Untitled playlist", and a PIN that trims to blank is stored as
            // null.
            database.dorbeZaDatabaseQueries.insertPlaylist(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = epgUrl,
                parentalPin = parentalPin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                createdAt = System.currentTimeMillis(),
            )
            // Read in the same transaction, right after the insert, so it returns this playlist's
            // row id.
            val nextPlaylistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
            try {
                if (useBulkIndexBuild && sqlDriver != null) {
                    insertChannelsInBatches(sqlDriver, nextPlaylistId, channels)
                    // Observers of channel queries are notified explicitly, since these rows were
                    // written directly through the driver.
                    database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                    val insertedAt = System.currentTimeMillis() - startedAt
                    println("DorbeZaDb: bulk rows inserted rows=${channels.size} elapsedMs=${insertedAt}")
                } else {
                    // A source order of 0 or less falls back to the list position: the fourth
                    // channel with order 0 gets 3.
                    channels.forEachIndexed { index, channel ->
                        database.dorbeZaDatabaseQueries.insertChannel(
                            playlistId = nextPlaylistId,
                            channelUid = newChannelUid(),
                            identityKey = channelIdentityKey(
                                channel.contentType,
                                channel.tvgId,
                                channel.streamUrl,
                            ),
                            name = channel.name,
                            streamUrl = channel.streamUrl,
                            logoUrl = channel.logoUrl,
                            groupTitle = channel.groupTitle ?: "Other",
                            tvgId = channel.tvgId,
                            tvgName = channel.tvgName,
                            contentType = channel.contentType,
                            sourceOrder = channel.sourceOrder.takeIf { it > 0L } ?: index.toLong(),
                        )
                    }
                }
            } finally {
                // Indexes are recreated even when the insert throws, so the channel table is never
                // left without them.
                if (useBulkIndexBuild) {
                    createBulkChannelIndexes()
                }
            }
            if (useBulkIndexBuild) {
                val finishedAt = System.currentTimeMillis() - startedAt
                println("DorbeZaDb: bulk import complete rows=${channels.size} elapsedMs=${finishedAt}")
            }
            nextPlaylistId
        }
    }

    /**
     * The whole playlist is written in one transaction, so a failure while reading lines leaves no
     * playlist and no channels.
     */
    fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        epgUrl: String?,
        lines: Sequence<String>,
        sourceType: PlaylistSourceType,
        parentalPin: String?,
        expiresAt: Long?,
    ): Long {
        val lineParser = M3uParser.LineParser()
        // Refs carry values set inside the transaction block out to the return.
        val playlistId = Ref.LongRef()
        val channelCount = Ref.IntRef()
        database.transaction {
            database.dorbeZaDatabaseQueries.insertPlaylist(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = epgUrl,
                parentalPin = parentalPin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                createdAt = System.currentTimeMillis(),
            )
            playlistId.element = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
            for (line in lines) {
                val parsedChannel = lineParser.accept(line) ?: continue
                // The identity key and the stored content type both use the normalized type, so
                // the two calls must keep the same arguments.
                database.dorbeZaDatabaseQueries.insertChannel(
                    playlistId = playlistId.element,
                    channelUid = newChannelUid(),
                    identityKey = channelIdentityKey(
                        normalizeContentType(
                            parsedChannel.contentType,
                            parsedChannel.groupTitle,
                            parsedChannel.name,
                            parsedChannel.streamUrl,
                        ),
                        parsedChannel.tvgId,
                        parsedChannel.streamUrl,
                    ),
                    name = parsedChannel.name,
                    streamUrl = parsedChannel.streamUrl,
                    logoUrl = parsedChannel.logoUrl,
                    groupTitle = parsedChannel.groupTitle ?: "Other",
                    tvgId = parsedChannel.tvgId,
                    tvgName = parsedChannel.tvgName,
                    contentType = normalizeContentType(
                        parsedChannel.contentType,
                        parsedChannel.groupTitle,
                        parsedChannel.name,
                        parsedChannel.streamUrl,
                    ),
                    sourceOrder = channelCount.element.toLong(),
                )
                // The counter moves only for lines that produce a channel, so source order is 0,
                // 1, 2… with no gaps for skipped lines.
                channelCount.element++
            }
            // Checked after the loop, once every line has been given to the parser. A guide URL
            // found in the playlist is used only when the caller gave none.
            if (epgUrl.isNullOrBlank() && !lineParser.epgUrl.isNullOrBlank()) {
                database.dorbeZaDatabaseQueries.updatePlaylistEpgUrl(
                    epgUrl = lineParser.epgUrl,
                    id = playlistId.element,
                )
            }
        }

        return playlistId.element
    }

    /**
     * Refreshes the target playlist from a temporary one in one transaction, matching channels so
     * existing rows keep their identity, then deletes the temporary playlist.
     */
    fun replacePlaylistContentsFromTemporary(
        temporaryPlaylistId: Long,
        targetPlaylistId: Long,
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        parentalPin: String?,
        expiresAt: Long?,
    ) {
        database.transaction {
            // A blank caller value falls back to the temporary playlist's guide URL. That URL is
            // read here, before the temporary playlist is deleted.
            val effectiveEpgUrl = epgUrl
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: database.dorbeZaDatabaseQueries.getPlaylist(temporaryPlaylistId)
                    .executeAsOneOrNull()
                    ?.epgUrl

            val originalSeriesCount = database.dorbeZaDatabaseQueries.countChannelsByType(
                playlistId = targetPlaylistId,
                contentType = ChannelContentType.SERIES,
            ).executeAsOne()
            val refreshedSeriesCount = database.dorbeZaDatabaseQueries.countChannelsByType(
                playlistId = temporaryPlaylistId,
                contentType = ChannelContentType.SERIES,
            ).executeAsOne()
            // When the refreshed series catalogue shrinks sharply, keep the existing series
            // and refresh only the live and movie channels.
            val seriesRegressed = originalSeriesCount > 20 && refreshedSeriesCount < originalSeriesCount / 2
            val typesToReplace = if (seriesRegressed) {
                println("DorbeZaShows: series regressed ($originalSeriesCount -> $refreshedSeriesCount), keeping existing series catalogue")
                listOf(ChannelContentType.LIVE, ChannelContentType.MOVIE)
            } else {
                ChannelContentType.entries
            }

            val refreshNow = System.currentTimeMillis()
            // For each type, the match table is cleared, matches are found by stream URL, tvg id,
            // identity key, then name and group, the target's channels are deactivated, matches
            // are applied and unmatched channels are inserted. Clearing first keeps one type's
            // matches out of the next.
            typesToReplace.forEach { contentType ->
                database.dorbeZaDatabaseQueries.clearChannelRefreshMatches()
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByStreamUrl(
                    targetPlaylistId = targetPlaylistId,
                    temporaryPlaylistId = temporaryPlaylistId,
                    contentType = contentType,
                )
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByTvgId(
                    targetPlaylistId = targetPlaylistId,
                    temporaryPlaylistId = temporaryPlaylistId,
                    contentType = contentType,
                )
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByIdentityKey(
                    targetPlaylistId = targetPlaylistId,
                    temporaryPlaylistId = temporaryPlaylistId,
                    contentType = contentType,
                )
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByNameAndGroup(
                    targetPlaylistId = targetPlaylistId,
                    temporaryPlaylistId = temporaryPlaylistId,
                    contentType = contentType,
                )
                database.dorbeZaDatabaseQueries.deactivateChannelsForRefresh(
                    now = refreshNow,
                    targetPlaylistId = targetPlaylistId,
                    contentType = contentType,
                )
                database.dorbeZaDatabaseQueries.applyMatchedChannelRefresh()
                database.dorbeZaDatabaseQueries.insertUnmatchedRefreshChannels(
                    targetPlaylistId = targetPlaylistId,
                    temporaryPlaylistId = temporaryPlaylistId,
                    contentType = contentType,
                )
            }
            // Removes matches left by the last type so none outlive the transaction.
            database.dorbeZaDatabaseQueries.clearChannelRefreshMatches()
            // Removes channels inactive since before the cutoff. With refreshNow at 3,000,000,000
            // the cutoff is 407,999,999.
            database.dorbeZaDatabaseQueries.pruneInactiveChannels(
                playlistId = targetPlaylistId,
                cutoff = refreshNow - INACTIVE_CHANNEL_RETENTION_MS,
            )
            database.dorbeZaDatabaseQueries.updatePlaylistDetails(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = effectiveEpgUrl,
                parentalPin = parentalPin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                id = targetPlaylistId,
            )
            database.dorbeZaDatabaseQueries.deleteChannelsForPlaylist(temporaryPlaylistId)
            database.dorbeZaDatabaseQueries.deletePlaylist(temporaryPlaylistId)
            // Drop favourites whose channels no longer exist.
            database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
        }
    }

    /**
     * The flow emits again whenever the queried tables change, and rows are mapped on the IO
     * dispatcher.
     */
    fun observeProgrammesWindow(
        playlistId: Long,
        windowStart: Long,
        windowEnd: Long,
    ): Flow<List<EpgProgrammeEntity>> =
        database.dorbeZaDatabaseQueries
            .getProgrammesWindow(playlistId, windowStart, windowEnd) { id, rowPlaylistId, channelId, channelName, title, subtitle, description, startMillis, stopMillis ->
                EpgProgrammeEntity(
                    id,
                    rowPlaylistId,
                    channelId,
                    channelName,
                    title,
                    subtitle,
                    description,
                    startMillis,
                    stopMillis,
                )
            }
            .asFlow()
            .mapToList(Dispatchers.IO)

    // Failures while importing the guide are ignored so the playlist itself stays usable.
    private suspend fun importEpgIfAvailable(playlistId: Long, epgUrl: String?) {
        // A null or blank URL returns without any request.
        val cleanEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            fetchAndParseEpg(cleanEpgUrl, playlistId) { batch ->
                saveEpgBatch(batch)
            }
        }
    }

    private fun fetchAndParseEpg(
        url: String,
        playlistId: Long,
        userAgent: String = "IPTVSmartersPro",
        onBatch: (List<EpgProgrammeEntity>) -> Unit,
    ) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        // The response is closed once parsing ends or fails.
        client.newCall(request).execute().use { response ->
            val body = response.body ?: error("EPG response body was empty (HTTP ${response.code})")
            val stream = decompressIfNeeded(body.byteStream())
            try {
                xmltvParser.parse(stream, playlistId, onBatch)
            } catch (e: Exception) {
                error("EPG parse failed (HTTP ${response.code}): ${e.message}")
            }
        }
    }

    private fun decompressIfNeeded(stream: InputStream): InputStream {
        val buffered = stream.buffered()
        // Peeks two bytes and rewinds so the parser still sees the whole stream. A stream shorter
        // than two bytes reads -1 and is passed through as is.
        buffered.mark(2)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        // 0x1f 0x8b is the gzip magic header.
        return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(buffered) else buffered
    }

    /**
     * A missing body yields empty text, and the status code goes back to the caller instead of
     * being thrown.
     */
    private fun downloadText(url: String, userAgent: String = "IPTVSmartersPro"): DownloadedPlaylist {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
            .build()
        client.newCall(request).execute().use { response ->
            return DownloadedPlaylist(response.body?.string().orEmpty(), response.code)
        }
    }

    /**
     * The retention is 30 × 86,400,000 ms.
     */
    companion object {
        // Inactive channels are pruned after 30 days.
        private const val INACTIVE_CHANNEL_RETENTION_MS = 2_592_000_000L
    }
}
