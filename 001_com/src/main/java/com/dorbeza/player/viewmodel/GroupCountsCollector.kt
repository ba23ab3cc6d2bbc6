/*
 * Adapts a collector of map values so it can receive group count rows, converting each list into a
 * title-to-count map before forwarding.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.GroupCountRow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each group title to its channel count.
 */
internal class GroupCountsCollector(
    private val downstream: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<GroupCountRow>> {

    override suspend fun emit(value: List<GroupCountRow>) {
        // If two rows share a title, the later row's count wins.
        downstream.emit(value.associate { it.groupTitle to it.count })
    }
}
