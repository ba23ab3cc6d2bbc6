package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Every query here runs on Dispatchers.IO, so callers may collect or await from the main thread.
 */
class StreamRepository(
    val database: DorbeZaDatabase,
) {
    // Most recently opened streams, limited to 20 entries.
    fun observeRecent(): Flow<List<RecentStreamEntity>> =
        database.dorbeZaDatabaseQueries
            .observeRecent(20L)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows ->
                rows.map {
                    // Maps each generated row to an entity. asFlow re-runs the query and emits a
                    // new list whenever the queried tables change.
                    RecentStreamEntity(
                        playlistStreamId = it.playlistStreamId,
                        lastOpenedAt = it.lastOpenedAt,
                        position = it.position,
                        completed = it.completed,
                        resumePrompted = it.resumePrompted,
                    )
                }
            }

    /**
     * The cutoff is read once, when this flow is built. Later emissions, triggered by table
     * changes, still use that same instant, so callers must call again to move the cutoff forward.
     */
    fun observeProgrammes(channel: ChannelFavouriteRow): Flow<List<EpgProgrammeEntity>> =
        database.dorbeZaDatabaseQueries
            .observeProgrammes(
                playlistId = channel.playlistId,
                cutoff = System.currentTimeMillis(),
                tvgId = channel.tvgId,
                tvgName = channel.tvgName,
                channelName = channel.name,
            ).asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows ->
                rows.map {
                    // Copies every column unchanged, so the entity's times stay in the stored
                    // millisecond form.
                    EpgProgrammeEntity(
                        id = it.id,
                        playlistId = it.playlistId,
                        channelId = it.channelId,
                        channelName = it.channelName,
                        title = it.title,
                        subtitle = it.subtitle,
                        description = it.description,
                        startMillis = it.startMillis,
                        stopMillis = it.stopMillis,
                    )
                }
            }

    /**
     * The window bounds are epoch milliseconds, passed straight to the query. The channel is
     * matched by its tvgId, tvgName and name together.
     */
    fun observeProgrammesWindow(
        channel: ChannelFavouriteRow,
        windowStartMillis: Long,
        windowStopMillis: Long,
    ): Flow<List<EpgProgrammeEntity>> =
        database.dorbeZaDatabaseQueries
            .observeProgrammesWindow(
                playlistId = channel.playlistId,
                windowStart = windowStartMillis,
                windowEnd = windowStopMillis,
                tvgId = channel.tvgId,
                tvgName = channel.tvgName,
                channelName = channel.name,
                mapper = { id: Long, playlistId: Long, channelId: String, channelName: String, title: String,
                           subtitle: String, description: String, startMillis: Long, stopMillis: Long ->
                    EpgProgrammeEntity(
                        id = id,
                        playlistId = playlistId,
                        channelId = channelId,
                        channelName = channelName,
                        title = title,
                        subtitle = subtitle,
                        description = description,
                        startMillis = startMillis,
                        stopMillis = stopMillis,
                    )
                },
            ).asFlow()
            .mapToList(Dispatchers.IO)

    /**
     * Returns null when no playlist has this id. executeAsOneOrNull throws if the query yields
     * more than one row.
     */
    suspend fun getPlaylist(playlistId: Long): PlaylistEntity? =
        withContext(Dispatchers.IO) {
            database.dorbeZaDatabaseQueries
                .getPlaylist(playlistId)
                .executeAsOneOrNull()
                ?.let {
                    PlaylistEntity(
                        id = it.id,
                        name = it.name,
                        source = it.source,
                        sourceType = it.sourceType,
                        epgUrl = it.epgUrl,
                        pin = it.pin,
                        expiresAt = it.expiresAt,
                        createdAt = it.createdAt,
                    )
                }
        }
}
