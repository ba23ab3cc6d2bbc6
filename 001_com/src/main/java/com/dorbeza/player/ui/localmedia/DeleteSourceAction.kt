/*
 * Zero-argument action bound to one saved source; invoking it calls onDeleteSource with that
 * source.
 */
package com.dorbeza.player.ui.localmedia

import com.dorbeza.player.data.localmedia.SavedMediaSource

private class DeleteSourceAction(
    private val onDeleteSource: (SavedMediaSource) -> Unit,
    private val source: SavedMediaSource,
) : () -> Unit {
    override fun invoke() {
        onDeleteSource(source)
    }
}
