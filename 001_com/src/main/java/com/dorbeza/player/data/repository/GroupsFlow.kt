/*
 * A cold Flow of group-name strings: each collect subscribes to the ObserveGroups upstream through
 * a new GroupsCollector.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveGroups
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupsFlow(
    private val upstream: Flow<List<ObserveGroups>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(GroupsCollector(collector))
    }
}
