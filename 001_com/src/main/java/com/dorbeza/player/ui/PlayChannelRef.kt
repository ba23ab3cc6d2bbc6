/*
 * Wraps AppViewModel.play as a function object, so a channel row can be passed as a callback.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

internal class PlayChannelRef(private val receiver: AppViewModel) : (ChannelFavouriteRow) -> Unit {
    override fun invoke(channel: ChannelFavouriteRow) {
        receiver.play(channel)
    }
}
