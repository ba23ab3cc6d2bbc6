/*
 * Wraps savePlaybackProgress as a lambda forwarding item, position, duration and the completed
 * flag in order.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

private fun AppViewModel.savePlaybackProgressAction(): (PlayerItem, Long, Long, Boolean) -> Unit = { item, pos, dur, completed ->
    savePlaybackProgress(item, pos, dur, completed)
}
