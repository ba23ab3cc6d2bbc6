/*
 * Zero-argument callback bound to one saved source; invoking it calls onOpen with that source.
 */
package com.dorbeza.player.ui.localmedia

import com.dorbeza.player.data.localmedia.SavedMediaSource

private class OpenSourceAction(
    private val onOpen: (SavedMediaSource) -> Unit,
    private val source: SavedMediaSource,
) : () -> Unit {
    override fun invoke() {
        onOpen(source)
    }
}
