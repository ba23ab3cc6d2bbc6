/*
 * Maps each UI state to its selected channel id through SelectedChannelIdCollector; repeated ids
 * are not filtered out.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedChannelIdFlow(private val upstream: Flow<AppUiState>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(SelectedChannelIdCollector(collector))
    }
}
