package com.dorbeza.player.data.repository

import app.cash.sqldelight.TransactionWithoutReturn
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
    // Parameter positions keep counting across rows, since the whole batch is one multi-row insert.
    private fun bindChannelBatch(batch: List<ChannelEntity>, batchIndex: Int, playlistId: Long, importUidPrefix: String, statement: SqlPreparedStatement) {
        // Each row binds 11 parameters, so a full batch binds 880 parameters in one statement.
        var parameter = 0

        batch.forEachIndexed { channelIndex, channel ->
            val absoluteIndex = batchIndex * DATA_INPUT_BATCH_SIZE + channelIndex
            // The playlist comes from the argument, not from channel.playlistId.
            statement.bindLong(parameter++, playlistId)
            // The absolute index keeps import uids distinct across batches under the same prefix.
            statement.bindString(parameter++, "$importUidPrefix-$absoluteIndex")
            statement.bindString(parameter++, channelIdentityKey(channel.contentType, channel.tvgId, channel.streamUrl))
            statement.bindString(parameter++, channel.name)
            statement.bindString(parameter++, channel.streamUrl)
            statement.bindString(parameter++, channel.logoUrl)
            statement.bindString(parameter++, channel.groupTitle ?: "Other")
            statement.bindString(parameter++, channel.tvgId)
            statement.bindString(parameter++, channel.tvgName)
            statement.bindString(parameter++, channel.contentType.name)
            // A sourceOrder of zero or below falls back to the import position, so rows without an
            // explicit order keep their input sequence.
            statement.bindLong(parameter++, if (channel.sourceOrder > 0L) channel.sourceOrder else absoluteIndex.toLong())
        }
    }

    /**
     * Runs the action and logs its wall-clock duration, even when it was fast.
     */
    private fun buildBulkChannelIndex(name: String, action: () -> Unit) {
        val startedAt = System.currentTimeMillis()
        action()
        println("DorbeZaDb: index built name=$name elapsedMs=${System.currentTimeMillis() - startedAt}")
    }


    private fun buildXtreamLiveChannel(baseUri: HttpUrl, username: String, password: String, output: String, categories: Map<String, String>, item: XtreamJsonRecord): ChannelEntity? {
        val streamId = item.streamId
        // Records without a stream id are skipped, because the URL needs one.
        if (streamId.isBlank()) return null

        val streamName = item.name.orEmpty().ifBlank { "Channel $streamId" }
        return ChannelEntity(
            playlistId = 0L,
            name = streamName,
            streamUrl = xtreamStreamUrl(baseUri, username, password, streamId, output),
            logoUrl = item.streamIcon.ifBlank { null },
            groupTitle = categories[item.categoryId] ?: "Live TV",
            tvgId = item.epgChannelId.ifBlank { null },
            tvgName = streamName,
            contentType = ChannelContentType.LIVE
        )
    }

    private fun buildXtreamVodChannel(baseUri: HttpUrl, username: String, password: String, categories: Map<String, String>, item: XtreamJsonRecord): ChannelEntity? {
        val streamId = item.streamId
        if (streamId.isBlank()) return null

        val streamName = item.name.orEmpty().ifBlank { "Movie $streamId" }
        val extension = item.containerExtension.orEmpty().ifBlank { "mp4" }
        return ChannelEntity(
            playlistId = 0L,
            name = streamName,
            streamUrl = xtreamMovieUrl(baseUri, username, password, streamId, extension),
            logoUrl = item.streamIcon.ifBlank { null },
            groupTitle = categories[item.categoryId] ?: "Movies",
            tvgId = null,
            tvgName = streamName,
            contentType = ChannelContentType.MOVIE
        )
    }

    private fun buildXtreamSeriesChannel(baseUri: HttpUrl, username: String, password: String, categories: Map<String, String>, item: XtreamJsonRecord): ChannelEntity? {
        val seriesId = item.seriesId
        if (seriesId.isBlank()) return null

        val seriesName = item.name.orEmpty().ifBlank { "Series $seriesId" }
        return ChannelEntity(
            playlistId = 0L,
            name = seriesName,
            streamUrl = "${xtreamApiUrl(baseUri, username, password, "get_series_info")}&series_id=$seriesId",
            logoUrl = item.cover.ifBlank { item.streamIcon.ifBlank { null } },
            groupTitle = categories[item.categoryId] ?: "Series",
            tvgId = null,
            tvgName = seriesName,
            contentType = ChannelContentType.SERIES
        )
    }

    private fun addMappedChannel(mapper: (XtreamJsonRecord) -> ChannelEntity?, buildList: MutableList<ChannelEntity>, record: XtreamJsonRecord) {
        // A null from the mapper drops the record without error.
        mapper(record)?.let(buildList::add)
    }

    private fun insertEpgProgrammes(batch: List<EpgProgrammeEntity>, transaction: TransactionWithoutReturn) {
        batch.forEach {
            database.dorbeZaDatabaseQueries.insertEpgProgramme(
                it.playlistId,
                it.channelId,
                it.channelName,
                it.title,
                it.subtitle,
                it.description,
                it.startMillis,
                it.stopMillis
            )
        }
    }

    private fun insertEpgBatch(batch: List<EpgProgrammeEntity>) {
        // Each batch commits in its own transaction, so a failure leaves earlier batches stored.
        database.transaction { insertEpgProgrammes(batch, this) }
    }

    private data class DownloadedPlaylist(val content: String, val httpStatus: Int)

    private data class M3uGroupHint(val groupTitle: String?, val logoUrl: String?, val tvgId: String?, val tvgName: String?, val sourceOrder: Long)

    internal data class StreamedSaveResult(val playlistId: Long?, val sawContent: Boolean, val httpStatus: Int)

    companion object {
        /**
         * Changing this also changes the absolute indexes and the parameter count per statement.
         */
        private const val DATA_INPUT_BATCH_SIZE = 80
    }
}
