/*
 * Converts each list of recently played stream rows from the upstream flow into RecentStreamEntity
 * objects, so collectors receive one entity list per upstream emission.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.Recent_streams
import com.dorbeza.player.data.model.RecentStreamEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentStreamEntityFlow(private val upstream: Flow<List<Recent_streams>>) :
    Flow<List<RecentStreamEntity>> {
    override suspend fun collect(collector: FlowCollector<List<RecentStreamEntity>>) {
        // Each emit suspends until the downstream collector has handled the list, and an exception
        // from upstream or the collector ends this collect.
        upstream.collect { sqlDelightRows ->
            collector.emit(
                sqlDelightRows.map {
                    RecentStreamEntity(
                        it.id,
                        it.channelId,
                        it.channelName,
                        it.streamUrl,
                        it.logoUrl,
                        it.groupTitle,
                        it.playedAt
                    )
                }
            )
        }
    }
}
