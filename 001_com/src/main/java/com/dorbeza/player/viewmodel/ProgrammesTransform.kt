package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.EpgProgrammeEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/**
 * Switches to the programmes of the selected channel; emits an empty list while no channel is selected.
 */
internal class ProgrammesTransform(private val viewModel: AppViewModel) {

    suspend operator fun invoke(collector: FlowCollector<List<EpgProgrammeEntity>>, value: Long?) {
        // transformLatest cancels the programme lookup for an earlier channel row as soon as a
        // newer row arrives, so only the latest row's programmes are emitted.
        collector.emitAll(
            when {
                value == null -> flowOf(emptyList())
                else -> viewModel.repository.observeChannelById(value)
                    .transformLatest(SelectedProgrammesFlatMap(viewModel))
            },
        )
    }
}
