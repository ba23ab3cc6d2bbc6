/*
 * Turns the selected channel into a stream of its EPG programme lists; a null channel emits one
 * empty list instead of querying the repository.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SelectedProgrammesFlatMap(private val viewModel: AppViewModel) :
    suspend (FlowCollector<List<EpgProgrammeEntity>>, ChannelFavouriteRow?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<EpgProgrammeEntity>>, c: ChannelFavouriteRow?) {
        val flow: Flow<List<EpgProgrammeEntity>> =
            if (c == null) flowOf(emptyList<EpgProgrammeEntity>())
            else viewModel.repository.observeProgrammes(c)
        // emitAll forwards every list from the chosen flow until that flow completes or collection
        // is cancelled.
        collector.emitAll(flow)
    }
}
