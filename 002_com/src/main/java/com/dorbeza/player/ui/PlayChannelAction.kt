/*
 * Wraps the view model's play call as a lambda taking one channel row.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

private fun AppViewModel.playChannelAction(): (ChannelFavouriteRow) -> Unit = {
    play(it)
}
