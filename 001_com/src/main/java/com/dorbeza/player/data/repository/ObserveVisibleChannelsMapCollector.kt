package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.FlowCollector

class ObserveVisibleChannelsMapCollector(
    private val collector: FlowCollector<List<ChannelFavouriteRow>>,
    private val cleanQuery: String,
) : FlowCollector<List<ChannelFavouriteRow>> {
    /**
     * Emits exactly one list per upstream list, even if filtering empties it. A null group title
     * counts as empty, and sortedBy is stable, so equal ranks keep upstream order.
     */
    override suspend fun emit(value: List<ChannelFavouriteRow>) {
        // Drop linear channels and adult buckets from the VOD listing
        val filtered = value.filterNot { row ->
            row.name.isObviousLinearChannelName() ||
                (row.groupTitle ?: "").isAdultVodBucket() ||
                row.name.isAdultVodBucket()
        }
        // Search results keep their ranking; plain browsing is ordered by language
        val final = if (cleanQuery.isNotEmpty()) filtered
        else filtered.sortedBy { (it.groupTitle ?: "").vodLanguageRank() }
        collector.emit(final)
    }
}
