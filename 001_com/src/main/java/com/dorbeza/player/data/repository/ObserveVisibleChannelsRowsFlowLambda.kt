package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveVodSearchPage

class ObserveVisibleChannelsRowsFlowLambda(
    private val rows: List<ObserveVodSearchPage>,
    private val plan: VodSearchPlan,
) {
    /**
     * Rows that don't match the plan are dropped before ranking, so the ranker only orders
     * matching rows.
     */
    suspend operator fun invoke(): List<ChannelFavouriteRow> {
        val mapped = rows
            .map { toFavouriteRow(it) }
            .filter { row ->
                matchesVodSearch(row, plan)
            }
        return rankVodSearchResults(mapped, plan)
    }
}
