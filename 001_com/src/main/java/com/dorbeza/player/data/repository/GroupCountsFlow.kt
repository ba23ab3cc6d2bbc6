/*
 * A cold Flow of GroupCountRow lists: each collect call subscribes to the ObserveGroupCounts
 * upstream and routes its emissions through a fresh GroupCountsCollector.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveGroupCounts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCountsFlow(
    private val upstream: Flow<List<ObserveGroupCounts>>,
) : Flow<List<GroupCountRow>> {
    override suspend fun collect(collector: FlowCollector<List<GroupCountRow>>) {
        upstream.collect(GroupCountsCollector(collector))
    }
}
