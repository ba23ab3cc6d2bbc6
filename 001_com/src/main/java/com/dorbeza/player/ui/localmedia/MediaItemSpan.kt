/*
 * Adapts an item-aware span function to the grid's span callback by looking up the item at each
 * index.
 */
package com.dorbeza.player.ui.localmedia

import com.dorbeza.player.data.localmedia.LocalMediaItem

/** Computes each item's column span. */
private class MediaItemSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, LocalMediaItem) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<LocalMediaItem>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * Indexing items throws for an index past the list, so the list must match the grid's item
     * count.
     */
    override operator fun invoke(
        spanScope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan =
        span(spanScope, index, items[index])
}
