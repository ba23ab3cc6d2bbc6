/*
 * Stores a favourite order by giving each listed channel a rising added-at timestamp, all written
 * in one transaction.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StreamRepository.reorderFavourites(orderedChannelIds: List<Long>) = withContext(Dispatchers.IO) {
    if (orderedChannelIds.isEmpty()) return@withContext
    val q = database.dorbeZaDatabaseQueries
    // Consecutive timestamps ending just before now keep the given order.
    val base = System.currentTimeMillis() - orderedChannelIds.size
    q.transaction {
        // Example: three ids at time 1000 get 997, 998 and 999.
        orderedChannelIds.forEachIndexed { index, channelId ->
            q.setFavouriteAddedAt(base + index, channelId)
        }
    }
}
