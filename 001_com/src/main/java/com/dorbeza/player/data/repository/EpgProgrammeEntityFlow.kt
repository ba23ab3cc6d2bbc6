/*
 * Turns each list of programme rows from the upstream query flow into a list of EpgProgrammeEntity
 * values. It emits one list out for each list in, with the same size and order.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.Epg_programmes
import com.dorbeza.player.data.model.EpgProgrammeEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EpgProgrammeEntityFlow(private val upstream: Flow<List<Epg_programmes>>) :
    Flow<List<EpgProgrammeEntity>> {
    override suspend fun collect(collector: FlowCollector<List<EpgProgrammeEntity>>) {
        upstream.collect { sqlDelightRows ->
            collector.emit(
                sqlDelightRows.map {
                    // Arguments are positional, so their order must match the EpgProgrammeEntity
                    // constructor; start and stop millis are copied unchanged.
                    EpgProgrammeEntity(
                        it.id,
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
            )
        }
    }
}
