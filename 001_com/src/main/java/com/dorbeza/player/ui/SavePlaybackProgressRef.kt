/*
 * Wraps AppViewModel.savePlaybackProgress as a four-argument function object, forwarding position,
 * duration and the finished flag unchanged and in order.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

internal class SavePlaybackProgressRef(private val receiver: AppViewModel) : (PlayerItem, Long, Long, Boolean) -> Unit {
    override fun invoke(item: PlayerItem, positionMs: Long, durationMs: Long, finished: Boolean) {
        receiver.savePlaybackProgress(item, positionMs, durationMs, finished)
    }
}
