/*
 * Streams the EPG programmes of one channel into a collector, following changes to that channel.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.EpgProgrammeEntity

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun AppViewModel.emitSelectedProgrammes(collector: FlowCollector<List<EpgProgrammeEntity>>, channelId: Long?) {
    // transformLatest drops the old programme flow whenever the channel row changes. A null id or
    // a missing channel gives one empty list.
    collector.emitAll(
        channelId?.let { id ->
            repository.observeChannelById(id).transformLatest { channel ->
                emitAll(channel?.let { repository.observeProgrammes(it) } ?: flowOf(emptyList()))
            }
        } ?: flowOf(emptyList())
    )
}
