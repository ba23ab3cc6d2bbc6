/*
 * Exposes previewGuideChannel as a lambda over one channel row, forwarding it unchanged.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

private fun AppViewModel.previewGuideChannelAction(): (ChannelFavouriteRow) -> Unit = {
    previewGuideChannel(it)
}
