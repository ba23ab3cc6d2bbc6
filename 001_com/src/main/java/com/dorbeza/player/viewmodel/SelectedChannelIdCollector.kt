/*
 * Forwards just the selected channel id of each UI state downstream, nulls included.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class SelectedChannelIdCollector(private val downstream: FlowCollector<Long?>) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        downstream.emit(value.selectedChannelId)
    }
}
