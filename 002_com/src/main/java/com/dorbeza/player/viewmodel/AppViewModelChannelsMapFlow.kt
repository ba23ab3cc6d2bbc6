/*
 * Filters each list of channel favourite rows from the upstream flow, dropping rows whose group
 * title parentalBlocks rejects for the given UI state.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelChannelsMapFlow(
    private val upstream: Flow<List<ChannelFavouriteRow>>,
    private val state: AppUiState,
) : Flow<List<ChannelFavouriteRow>> {
    /**
     * Every upstream emission produces exactly one downstream emission, and an emitted list may be
     * empty. The same state object supplied at construction is checked each time, so a different
     * state needs a new wrapper.
     */
    override suspend fun collect(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        upstream.collect(object : FlowCollector<List<ChannelFavouriteRow>> {
            override suspend fun emit(rows: List<ChannelFavouriteRow>) {
                val filtered = rows.filterNot { row ->
                    parentalBlocks(state, row.groupTitle)
                }
                collector.emit(filtered)
            }
        })
    }
}

/**
 * Drops the rows that parental controls block for [state].
 */
internal fun Flow<List<ChannelFavouriteRow>>.mapChannels(state: AppUiState): Flow<List<ChannelFavouriteRow>> =
    AppViewModelChannelsMapFlow(this, state)
