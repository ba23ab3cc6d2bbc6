/*
 * Drops linear-channel, sports and adult rows from each emitted list, then sorts the rest by
 * language only when no query is set.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap8Collector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>,
    private val cleanQuery: String
) : FlowCollector<List<ChannelFavouriteRow>> {
    override suspend fun emit(
        value: List<ChannelFavouriteRow>
    ) = downstream.emit(run {
        // A null group title is tested as empty, so for such rows only the name can cause
        // exclusion.
        val filtered = value.filterNot { row ->
            row.name.isObviousLinearChannelName() ||
                row.groupTitle.orEmpty().isSportContent() || row.name.isSportContent() ||
                row.groupTitle.orEmpty().isAdultVodBucket() || row.name.isAdultVodBucket()
        }
        // Any non-empty query, even whitespace, keeps the upstream order and skips the comparator.
        if (cleanQuery.isNotEmpty()) {
            filtered
        } else {
            filtered.sortedWith(ObserveVisibleChannelsLanguageComparator())
        }
    })
}
