/*
 * A cold Flow of GroupCountRow lists: each collect subscribes to the content-type group-count
 * upstream and routes its emissions through a new GroupCountsOtherCollector.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveGroupCountsForContentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCountsOtherFlow(
    private val upstream: Flow<List<ObserveGroupCountsForContentType>>,
) : Flow<List<GroupCountRow>> {
    override suspend fun collect(collector: FlowCollector<List<GroupCountRow>>) {
        upstream.collect(GroupCountsOtherCollector(collector))
    }
}
