/*
 * Wraps an upstream flow of group lists so that each collector receives them through a
 * GroupsFilterCollector bound to the shared state.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupsFlow(
    private val upstream: Flow<List<String>>,
    private val state: AppUiState,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(GroupsFilterCollector(collector, state))
    }
}
