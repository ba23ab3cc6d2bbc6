/*
 * Converts each emitted ObserveGroupCountsForContentType list into GroupCountRow values, one per
 * row in the same order, and forwards the result downstream.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveGroupCountsForContentType
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCountsOtherCollector(
    private val downstream: FlowCollector<List<GroupCountRow>>,
) : FlowCollector<List<ObserveGroupCountsForContentType>> {
    override suspend fun emit(value: List<ObserveGroupCountsForContentType>) {
        downstream.emit(
            value.map {
                // Null titles become "Other", not "Series" as in GroupCountsCollector, so (null,
                // 2) maps to ("Other", 2).
                GroupCountRow(
                    it.groupTitle ?: "Other",
                    it.count.toInt(),
                )
            },
        )
    }
}
