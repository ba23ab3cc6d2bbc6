/*
 * Picks the photos, plus videos when settings.includeVideos is set, and puts them in the order
 * that settings.order names; it also supplies a capped retry delay.
 */
package com.dorbeza.player.data.localmedia

import kotlin.random.Random

object SlideshowEngine {

    fun arrange(
        items: List<LocalMediaItem>,
        settings: PhotoFrameSettings,
        shuffleSeed: Int? = null
    ): List<LocalMediaItem> {
        val eligible = items.filter {
            it.mediaType == MediaType.PHOTO || (settings.includeVideos && it.mediaType == MediaType.VIDEO)
        }
        return when (settings.order) {
            SlideshowOrder.SEQUENTIAL -> eligible
            // Passing the same seed gives the same shuffle every time; with no seed, each call
            // shuffles afresh.
            SlideshowOrder.SHUFFLE -> if (shuffleSeed == null) eligible.shuffled() else eligible.shuffled(Random(shuffleSeed))
            // Items without modifiedAt go last in both date orders.
            SlideshowOrder.NEWEST_FIRST -> eligible.sortedByDescending { it.modifiedAt ?: Long.MIN_VALUE }
            SlideshowOrder.OLDEST_FIRST -> eligible.sortedBy { it.modifiedAt ?: Long.MAX_VALUE }
        }
    }

    fun retryDelayMillis(attempt: Int): Long {
        val seconds = intArrayOf(1, 2, 4, 8, 15, 30)
        // The attempt is clamped to the table, so -3 gives 1000 ms and 9 gives 30000 ms.
        return seconds[attempt.coerceAtLeast(0).coerceAtMost(seconds.lastIndex)] * 1_000L
    }
}
