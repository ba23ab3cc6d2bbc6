/*
 * Converts each emitted page list into favourite rows with toFavouriteRow, keeping the order and
 * size of the list.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveVodEnglishPage
import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap6Collector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>
) : FlowCollector<List<ObserveVodEnglishPage>> {
    /**
     * An empty list is forwarded as an empty list, and emit suspends until downstream has taken
     * the mapped list.
     */
    override suspend fun emit(
        value: List<ObserveVodEnglishPage>
    ) = downstream.emit(value.map { page -> page.toFavouriteRow() })
}
