package com.dorbeza.player.ui.playlist

/** Index of the playing item in the list, or 0 when there is none or it is not listed. */
internal inline fun <T> playingItemIndex(
    items: List<T>,
    playingItemId: Long?,
    idOf: (T) -> Long
): Int {
    if (playingItemId == null) return 0
    // indexOfFirst gives -1 when no item has the id, which is clamped to 0.
    return items.indexOfFirst { idOf(it) == playingItemId }.coerceAtLeast(0)
}
