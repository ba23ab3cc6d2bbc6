/*
 * Converts each emitted ObserveGroupCounts list into GroupCountRow values, one per row in the same
 * order, and forwards the result downstream.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveGroupCounts
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCountsCollector(
    private val downstream: FlowCollector<List<GroupCountRow>>,
) : FlowCollector<List<ObserveGroupCounts>> {
    override suspend fun emit(value: List<ObserveGroupCounts>) {
        downstream.emit(
            value.map {
                // A null title falls back to "Series", so a row (null, 4) becomes ("Series", 4).
                // The count is narrowed with toInt.
                GroupCountRow(
                    it.groupTitle ?: "Series",
                    it.count.toInt(),
                )
            },
        )
    }
}
