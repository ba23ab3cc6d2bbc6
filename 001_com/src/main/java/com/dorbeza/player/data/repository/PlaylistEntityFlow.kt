/*
 * Adapts the playlist query flow to PlaylistEntity lists. Nothing runs until collect is called;
 * then each upstream list is mapped element by element and emitted downstream in the same order.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.Playlists
import com.dorbeza.player.data.model.PlaylistEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistEntityFlow(private val upstream: Flow<List<Playlists>>) : Flow<List<PlaylistEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PlaylistEntity>>) {
        upstream.collect { sqlDelightRows ->
            collector.emit(
                sqlDelightRows.map {
                    // Fields are passed by position, so reordering the constructor parameters
                    // could silently swap values of the same type.
                    PlaylistEntity(
                        it.id,
                        it.name,
                        it.source,
                        it.sourceType,
                        it.epgUrl,
                        it.pin,
                        it.expiresAt,
                        it.createdAt
                    )
                }
            )
        }
    }
}
