package com.dorbeza.player.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.data.parser.XmltvParser
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamRepository(
    private val database: DorbeZaDatabase,
    private val sqlDriver: SqlDriver?,
    private val client: OkHttpClient,
    private val xmltvParser: XmltvParser
) {
    private fun fetchAndParseEpg(
        url: String,
        playlistId: Long,
        userAgent: String = "IPTVSmartersPro",
        onBatch: (List<EpgProgrammeEntity>) -> Unit
    ) {
        val epgRequest = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        client.newCall(epgRequest).execute().use { response ->
            val epgBody = response.body
                ?: error("EPG response body was empty (HTTP ${response.code})")
            // Sniffing the bytes handles bodies that are gzip files even when no gzip
            // Content-Encoding was sent.
            val epgStream = decompressIfNeeded(epgBody.byteStream())
            try {
                xmltvParser.parse(epgStream, playlistId, onBatch)
            } catch (e: Exception) {
                // Any parser exception becomes an IllegalStateException carrying only the message
                // and HTTP code. Batches already passed to onBatch stay delivered.
                error("EPG parse failed (HTTP ${response.code}): ${e.message}")
            }
        }
    }

    private fun decompressIfNeeded(stream: InputStream): InputStream {
        val buffered = stream as? BufferedInputStream ?: BufferedInputStream(stream)
        // Peeks two bytes and rewinds so the parser still sees the whole body; mark and reset need
        // the BufferedInputStream wrapper from the line above.
        buffered.mark(2)
        // On a body shorter than two bytes read() returns -1, so the stream is passed on as plain
        // text.
        val byte1 = buffered.read()
        val byte2 = buffered.read()
        buffered.reset()
        // Gzip streams start with the magic bytes 0x1f 0x8b.
        return if (byte1 == 0x1f && byte2 == 0x8b) {
            GZIPInputStream(buffered)
        } else {
            buffered
        }
    }

    private fun downloadText(url: String, userAgent: String = "IPTVSmartersPro"): DownloadedPlaylist {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()

            // The body is read whatever the status code, so callers must check the code; a missing
            // body gives "".
            return DownloadedPlaylist(body, response.code)
        }
    }

    private fun replacePlaylistContentsFromTemporary(
        targetPlaylistId: Long,
        temporaryPlaylistId: Long,
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        onPhase: (String) -> Unit = {}
    ) = database.dorbeZaDatabaseQueries.transaction {
        // A blank or whitespace URL falls back to the temporary playlist's EPG URL, which may have
        // come from the M3U header.
        val effectiveEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() }
            ?: database.dorbeZaDatabaseQueries.getPlaylist(temporaryPlaylistId).executeAsOneOrNull()?.epgUrl
        val (existingSeriesCount, newSeriesCount) = database.dorbeZaDatabaseQueries.run {
            countChannelsByType(targetPlaylistId, ChannelContentType.SERIES)
                .executeAsOne()
                .toLong()
                .let { existing ->
                    existing to countChannelsByType(temporaryPlaylistId, ChannelContentType.SERIES)
                        .executeAsOne()
                        .toLong()
                }
        }
        // Keep the existing series catalogue when the refreshed source lost most of its series.
        val seriesRegressed = existingSeriesCount > 20 && newSeriesCount < existingSeriesCount / 2
        // When regressed, the target's series rows are left untouched and the temporary series are
        // dropped with the temporary playlist.
        val refreshedTypes = if (seriesRegressed) {
            println("DorbeZaShows: series regressed ($existingSeriesCount -> $newSeriesCount), keeping existing series catalogue")
            listOf(ChannelContentType.LIVE, ChannelContentType.MOVIE)
        } else {
            ChannelContentType.entries
        }
        // One timestamp is shared by every type's deactivation and by the prune, so all of them
        // use the same cut-off.
        val refreshStartedAt = System.currentTimeMillis()

        refreshedTypes.forEach { contentType ->
            val phaseLabel = when (contentType) {
                ChannelContentType.LIVE -> "Updating channels…"
                ChannelContentType.MOVIE -> "Updating movies…"
                ChannelContentType.SERIES -> "Updating series…"
            }
            onPhase(phaseLabel)
            // Matches are cleared per type so pairings from the previous type do not carry over.
            database.dorbeZaDatabaseQueries.clearChannelRefreshMatches()
            database.dorbeZaDatabaseQueries.matchRefreshChannelsByStreamUrl(targetPlaylistId, temporaryPlaylistId, contentType)
            database.dorbeZaDatabaseQueries.matchRefreshChannelsByTvgId(targetPlaylistId, temporaryPlaylistId, contentType)
            database.dorbeZaDatabaseQueries.matchRefreshChannelsByIdentityKey(targetPlaylistId, temporaryPlaylistId, contentType)
            database.dorbeZaDatabaseQueries.matchRefreshChannelsByNameAndGroup(targetPlaylistId, temporaryPlaylistId, contentType)
            database.dorbeZaDatabaseQueries.deactivateChannelsForRefresh(refreshStartedAt, targetPlaylistId, contentType)
            database.dorbeZaDatabaseQueries.applyMatchedChannelRefresh()
            database.dorbeZaDatabaseQueries.insertUnmatchedRefreshChannels(targetPlaylistId, temporaryPlaylistId, contentType)
        }
        // Clears the last type's matches so no match rows remain after the transaction.
        database.dorbeZaDatabaseQueries.clearChannelRefreshMatches()
        // Inactive channels are pruned after 30 days.
        database.dorbeZaDatabaseQueries.pruneInactiveChannels(targetPlaylistId, refreshStartedAt - 2_592_000_000L)
        database.dorbeZaDatabaseQueries.updatePlaylistDetails(
            name = name.ifBlank { "Untitled playlist" },
            source = source,
            sourceType = sourceType,
            epgUrl = effectiveEpgUrl,
            pin = pin?.trim()?.takeIf { it.isNotBlank() },
            expiresAt = expiresAt,
            id = targetPlaylistId
        )
        onPhase("Finishing playlist update…")
        // The temporary playlist is removed only after its rows have been merged. All steps share
        // one transaction, so a failure leaves the target unchanged.
        database.dorbeZaDatabaseQueries.deleteChannelsForPlaylist(temporaryPlaylistId)
        database.dorbeZaDatabaseQueries.deletePlaylist(temporaryPlaylistId)
        // Pruning can remove channels that favourites point at.
        database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
    }

    private fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        playlistId: Ref.LongRef,
        lines: Sequence<String>,
        tracker: PlaylistProgressTracker? = null,
        lineParser: M3uParser.LineParser,
        channelCount: Ref.IntRef
    ) = database.dorbeZaDatabaseQueries.transaction {
        database.dorbeZaDatabaseQueries.insertPlaylist(
            name = name.ifBlank { "Untitled playlist" },
            source = source,
            sourceType = sourceType,
            epgUrl = epgUrl,
            pin = pin?.trim()?.takeIf { it.isNotBlank() },
            expiresAt = expiresAt,
            createdAt = System.currentTimeMillis()
        )
        // The id goes into a LongRef so the caller can still read it after this block returns or
        // throws.
        playlistId.element = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()

        lines.forEach { line ->
            val parsedChannel = lineParser.accept(line) ?: return@forEach
            val contentType = normalizeContentType(
                explicitType = parsedChannel.contentType,
                groupTitle = parsedChannel.groupTitle,
                name = parsedChannel.name,
                streamUrl = parsedChannel.streamUrl
            )

            database.dorbeZaDatabaseQueries.insertChannel(
                playlistId = playlistId.element,
                channelUid = newChannelUid(),
                identityKey = channelIdentityKey(
                    contentType = contentType,
                    tvgId = parsedChannel.tvgId,
                    streamUrl = parsedChannel.streamUrl
                ),
                name = parsedChannel.name,
                streamUrl = parsedChannel.streamUrl,
                logoUrl = parsedChannel.logoUrl,
                groupTitle = parsedChannel.groupTitle ?: "Other",
                tvgId = parsedChannel.tvgId,
                tvgName = parsedChannel.tvgName,
                contentType = contentType,
                sourceOrder = channelCount.element.toLong()
            )
            channelCount.element += 1
            tracker?.increment(contentType)
        }

        tracker?.stage("Saving playlist…")

        // The header's EPG URL is only known after the lines are parsed. An explicitly given URL
        // always takes precedence.
        if (epgUrl.isNullOrBlank() && !lineParser.epgUrl.isNullOrBlank()) {
            database.dorbeZaDatabaseQueries.updatePlaylistEpgUrl(
                epgUrl = lineParser.epgUrl,
                id = playlistId.element
            )
        }
    }

    private fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        channels: List<ChannelEntity>,
        tracker: PlaylistProgressTracker? = null,
        useBulkIndexBuild: Boolean = false
    ): Long {
        val startedAt = System.currentTimeMillis()
        return database.dorbeZaDatabaseQueries.transactionWithResult {
            // Indexes are dropped before the inserts and rebuilt in the finally block, so they
            // come back even if insertion throws.
            if (useBulkIndexBuild) {
                dropBulkChannelIndexes()
            }
            database.dorbeZaDatabaseQueries.insertPlaylist(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = epgUrl,
                pin = pin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                createdAt = System.currentTimeMillis()
            )
            val playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()

            try {
                // Without a driver this takes the per-row path, yet the indexes are still dropped
                // and rebuilt.
                if (useBulkIndexBuild && sqlDriver != null) {
                    insertChannelsInBatches(sqlDriver, playlistId, channels) { saved ->
                        tracker?.saving(saved, channels.size)
                    }
                    // These rows are written through the raw driver, so listeners on channel
                    // queries are notified by hand.
                    database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                    println("DorbeZaDb: bulk rows inserted rows=${channels.size} elapsedMs=${System.currentTimeMillis() - startedAt}")
                } else {
                    channels.forEachIndexed { index, channel ->
                        database.dorbeZaDatabaseQueries.insertChannel(
                            playlistId = playlistId,
                            channelUid = newChannelUid(),
                            identityKey = channelIdentityKey(
                                contentType = channel.contentType,
                                tvgId = channel.tvgId,
                                streamUrl = channel.streamUrl
                            ),
                            name = channel.name,
                            streamUrl = channel.streamUrl,
                            logoUrl = channel.logoUrl,
                            groupTitle = channel.groupTitle ?: "Other",
                            tvgId = channel.tvgId,
                            tvgName = channel.tvgName,
                            contentType = channel.contentType,
                            sourceOrder = channel.sourceOrder.takeIf { it > 0L } ?: index.toLong()
                        )
                        tracker?.saving(index + 1, channels.size)
                    }
                }
            } finally {
                if (useBulkIndexBuild) {
                    tracker?.stage("Organising playlist…")
                    createBulkChannelIndexes()
                }
            }
            if (useBulkIndexBuild) {
                println("DorbeZaDb: bulk import complete rows=${channels.size} elapsedMs=${System.currentTimeMillis() - startedAt}")
            }
            playlistId
        }
    }

}
