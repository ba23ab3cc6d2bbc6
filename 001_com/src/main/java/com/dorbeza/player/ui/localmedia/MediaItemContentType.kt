package com.dorbeza.player.ui.localmedia

import com.dorbeza.player.data.localmedia.LocalMediaItem

/**
 * Gives grid items no content type; the item lookup still checks the index.
 * */
private class MediaItemContentType(
    private val items: List<LocalMediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only to fail fast on an out-of-range index.
        items[index]
        return null
    }
}
