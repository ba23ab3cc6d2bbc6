/*
 * Maps an optional playlist id and a content section to the repository's per-group count rows,
 * emitting one empty list when the id is null.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.GroupCountRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SpecialGroupCountsFlatMap(private val viewModel: AppViewModel) :
    suspend (FlowCollector<List<GroupCountRow>>, Pair<Long?, ContentSection>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<GroupCountRow>>, playlistAndSection: Pair<Long?, ContentSection>) {
        val id = playlistAndSection.first
        val section = playlistAndSection.second
        // The repository query takes a channel content type, so the UI section is converted before
        // the call.
        val flow: Flow<List<GroupCountRow>> =
            if (id == null) flowOf(emptyList<GroupCountRow>())
            else viewModel.repository.observeGroupCounts(id, section.toChannelContentType())
        collector.emitAll(flow)
    }
}
