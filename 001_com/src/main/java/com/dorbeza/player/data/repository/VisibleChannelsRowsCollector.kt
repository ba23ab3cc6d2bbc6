/*
 * Turns each emitted batch of channel rows into favourite rows by applying a fixed search plan,
 * doing that work off the collecting coroutine's dispatcher.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class VisibleChannelsRowsCollector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>,
    private val plan: VodSearchPlan,
) : FlowCollector<List<ObserveChannelsRows>> {
    override suspend fun emit(value: List<ObserveChannelsRows>) {
        // Rows are built on the default dispatcher before being passed on.
        val kept = withContext(Dispatchers.Default) {
            observeVisibleChannelsRows(value, plan)
        }
        // The emit comes after withContext returns, so downstream receives values in the
        // collector's own context; emitting inside withContext would break flow context
        // preservation.
        downstream.emit(kept)
    }
}
