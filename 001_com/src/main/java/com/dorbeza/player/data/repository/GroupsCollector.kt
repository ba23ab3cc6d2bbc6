/*
 * Forwards each ObserveGroups list downstream as a list of its COALESCE strings.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveGroups
import kotlinx.coroutines.flow.FlowCollector

internal class GroupsCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<ObserveGroups>> {
    override suspend fun emit(value: List<ObserveGroups>) {
        downstream.emit(
            value.mapNotNull {
                it.COALESCE
            },
        )
    }
}
