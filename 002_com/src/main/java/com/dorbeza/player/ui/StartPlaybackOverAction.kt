/*
 * Wraps startPlaybackOver as a lambda forwarding one player item unchanged.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

private fun AppViewModel.startPlaybackOverAction(): (PlayerItem) -> Unit = {
    startPlaybackOver(it)
}
