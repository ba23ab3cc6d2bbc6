/*
 * Maps a list of ObserveVodSearchPage rows to favourite rows, keeps only those that match the
 * search plan, then ranks the survivors with that same plan.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveVodSearchPage

internal class ObserveVisibleChannelsRowsFlowLambda(
    private val rows: List<ObserveVodSearchPage>,
    private val plan: VodSearchPlan,
) {
    suspend operator fun invoke(): List<ChannelFavouriteRow> {
        val mapped = rows
            .map { it.toFavouriteRow() }
            .filter { row ->
                row.matchesVodSearch(plan)
            }
        return mapped.rankVodSearchResults(plan)
    }
}
