/*
 * Wraps AppViewModel.startPlaybackOver as a function object that takes the player item to restart.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

internal class StartPlaybackOverRef(private val receiver: AppViewModel) : (PlayerItem) -> Unit {
    override fun invoke(item: PlayerItem) {
        receiver.startPlaybackOver(item)
    }
}
