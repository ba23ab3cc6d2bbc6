package com.dorbeza.player.ui.localmedia

import com.dorbeza.player.data.localmedia.LocalMediaItem

/**
 * Provides a stable key for each grid item.
 * */
private class MediaItemKey(
    private val key: (Int, LocalMediaItem) -> Any,
    private val items: List<LocalMediaItem>
) : (Int) -> Any {
    /**
     * An index outside items throws; key receives both the index and its item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
