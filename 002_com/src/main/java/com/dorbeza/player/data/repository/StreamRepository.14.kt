package com.dorbeza.player.data.repository

import app.cash.sqldelight.db.SqlPreparedStatement
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.parser.XtreamJsonRecord
import okhttp3.HttpUrl

class StreamRepository(
        private val database: DorbeZaDatabase
) {
        private data class DownloadedPlaylist(
                val content: String,
                val httpStatus: Int
        )

        private data class M3uGroupHint(
                val groupTitle: String?,
                val logoUrl: String?,
                val tvgId: String?,
                val tvgName: String?,
                val sourceOrder: Long
        )

        internal data class StreamedSaveResult(
                val playlistId: Long?,
                val sawContent: Boolean,
                val httpStatus: Int
        )

        companion object {
                private fun bindChannelBatch(
                        batch: List<ChannelEntity>,
                        batchIndex: Int,
                        playlistId: Long,
                        importUidPrefix: String,
                        statement: SqlPreparedStatement
                ) {
                        // Each channel takes ten consecutive parameters in a fixed order that must
                        // match the column order of the multi-row insert. Channel k therefore
                        // starts at index 10 * k.
                        var parameterIndex = 0
                        batch.forEachIndexed { itemIndex, channel ->
                                val importOrder = batchIndex * 80 + itemIndex
                                // The playlistId argument is bound here, and the entity's own
                                // playlistId field is not read.
                                statement.bindLong(parameterIndex++, playlistId)
                                statement.bindString(
                                        parameterIndex++,
                                        "$importUidPrefix-$importOrder"
                                )
                                // The identity key is built from content type, tvg id and stream
                                // URL, so the same stream keeps one key across imports.
                                statement.bindString(
                                        parameterIndex++,
                                        channelIdentityKey(
                                                contentType = channel.contentType,
                                                tvgId = channel.tvgId,
                                                streamUrl = channel.streamUrl
                                        )
                                )
                                statement.bindString(parameterIndex++, channel.name)
                                statement.bindString(parameterIndex++, channel.streamUrl)
                                statement.bindString(parameterIndex++, channel.logoUrl)
                                // A null group is stored as "Other", so the group column never
                                // holds null from this path.
                                statement.bindString(
                                        parameterIndex++,
                                        channel.groupTitle ?: "Other"
                                )
                                statement.bindString(parameterIndex++, channel.tvgId)
                                statement.bindString(parameterIndex++, channel.tvgName)
                                statement.bindString(parameterIndex++, channel.contentType.name)
                                // Falls back to the position in the import when the source gave no order.
                                statement.bindLong(
                                        parameterIndex++,
                                        channel.sourceOrder.takeIf { it > 0L }
                                                ?: importOrder.toLong()
                                )
                        }
                }

                private fun buildBulkChannelIndex(
                        name: String,
                        action: () -> Unit
                ) {
                        // If action throws, the exception propagates and no timing line is
                        // printed.
                        val startedAt = System.currentTimeMillis()
                        action()
                        println(
                                "DorbeZaDb: index built name=$name elapsedMs=${System.currentTimeMillis() - startedAt}"
                        )
                }

                /**
                 * A null tracker makes this a no-op, so callers can pass null when they have no
                 * progress display.
                 */
                private fun reportLiveCount(tracker: PlaylistProgressTracker?, count: Int) {
                        tracker?.set(ChannelContentType.LIVE, count)
                }

                private fun reportMovieCount(tracker: PlaylistProgressTracker?, count: Int) {
                        tracker?.set(ChannelContentType.MOVIE, count)
                }

                private fun reportSeriesCount(tracker: PlaylistProgressTracker?, count: Int) {
                        tracker?.set(ChannelContentType.SERIES, count)
                }

                private fun liveChannelFromRecord(
                        streamRepository: StreamRepository,
                        baseUri: HttpUrl,
                        username: String,
                        password: String,
                        output: String,
                        categories: Map<String, String>,
                        item: XtreamJsonRecord
                ): ChannelEntity? {
                        // A record without a stream id yields null and is skipped, because no
                        // playable URL can be built for it.
                        val streamId = item.streamId.takeIf(String::isNotBlank) ?: return null
                        // A blank name falls back to the id, for example "Channel 42".
                        val name = item.name.takeIf(String::isNotBlank) ?: "Channel $streamId"
                        val streamUrl =
                                streamRepository.run {
                                        xtreamStreamUrl(baseUri, username, password, streamId, output)
                                }
                        // playlistId is left at 0 because bindChannelBatch binds the real id when
                        // the rows are inserted.
                        return ChannelEntity(
                                playlistId = 0L,
                                name = name,
                                streamUrl = streamUrl,
                                logoUrl = item.streamIcon.takeIf(String::isNotBlank),
                                groupTitle = categories[item.categoryId] ?: "Live TV",
                                tvgId = item.epgChannelId.takeIf(String::isNotBlank),
                                tvgName = name,
                                contentType = ChannelContentType.LIVE
                        )
                }

                private fun movieChannelFromRecord(
                        streamRepository: StreamRepository,
                        baseUri: HttpUrl,
                        username: String,
                        password: String,
                        categories: Map<String, String>,
                        item: XtreamJsonRecord
                ): ChannelEntity? {
                        val streamId = item.streamId.takeIf(String::isNotBlank) ?: return null
                        val name = item.name.takeIf(String::isNotBlank) ?: "Movie $streamId"
                        // A blank container extension defaults to "mp4", which becomes the file
                        // suffix of the movie URL.
                        val containerExtension =
                                item.containerExtension.takeIf(String::isNotBlank) ?: "mp4"
                        val streamUrl =
                                streamRepository.run {
                                        xtreamMovieUrl(baseUri, username, password, streamId, containerExtension)
                                }
                        return ChannelEntity(
                                playlistId = 0L,
                                name = name,
                                streamUrl = streamUrl,
                                logoUrl = item.streamIcon.takeIf(String::isNotBlank),
                                groupTitle = categories[item.categoryId] ?: "Movies",
                                tvgId = null,
                                tvgName = name,
                                contentType = ChannelContentType.MOVIE
                        )
                }

                private fun collectMappedRecord(
                        mapper: (XtreamJsonRecord) -> ChannelEntity?,
                        channels: MutableList<ChannelEntity>,
                        onCount: (Int) -> Unit,
                        record: XtreamJsonRecord
                ) {
                        // The count is reported only when a record maps to a channel, so skipped
                        // records leave the running total unchanged. After three kept records,
                        // onCount receives 3.
                        mapper(record)?.let {
                                channels.add(it)
                                onCount(channels.size)
                        }
                }

                private fun seriesChannelFromRecord(
                        streamRepository: StreamRepository,
                        baseUri: HttpUrl,
                        username: String,
                        password: String,
                        categories: Map<String, String>,
                        item: XtreamJsonRecord
                ): ChannelEntity? {
                        // Series are keyed by seriesId rather than streamId, and a record without
                        // one is dropped.
                        val seriesId = item.seriesId.takeIf(String::isNotBlank) ?: return null
                        val name = item.name.takeIf(String::isNotBlank) ?: "Series $seriesId"
                        val streamUrl =
                                streamRepository.run {
                                        // The stored URL points at the get_series_info API call
                                        // for this series rather than at a playable stream.
                                        xtreamApiUrl(baseUri, username, password, "get_series_info") +
                                                "&series_id=$seriesId"
                                }
                        return ChannelEntity(
                                playlistId = 0L,
                                name = name,
                                streamUrl = streamUrl,
                                logoUrl =
                                        item.cover.takeIf(String::isNotBlank)
                                                ?: item.streamIcon.takeIf(String::isNotBlank),
                                groupTitle = categories[item.categoryId] ?: "Series",
                                tvgId = null,
                                tvgName = name,
                                contentType = ChannelContentType.SERIES
                        )
                }

                private fun importEpgBatch(repo: StreamRepository, batch: List<EpgProgrammeEntity>) {
                        // All inserts of one batch commit together, and a failure rolls back the
                        // whole batch rather than leaving part of it stored.
                        repo.database.transaction {
                                batch.forEach { programme ->
                                        repo.database.dorbeZaDatabaseQueries
                                                .insertEpgProgramme(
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
                }

                /**
                 * These no-op counters fit the (Int) -> Unit shape of onCount for callers that
                 * track no progress.
                 */
                private fun ignoreLiveCount(count: Int) {}
                private fun ignoreMovieCount(count: Int) {}
                private fun ignoreSeriesCount(count: Int) {}
                private fun ignoreDownloadCount(count: Int) {}
        }
}
