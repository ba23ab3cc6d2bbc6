package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.Composable
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

/**
 * The channel list and guide of the selected playlist.
 */
@Composable
internal fun ChannelListScreen(
    vm: AppViewModel,
    onPlay: (ChannelFavouriteRow) -> Unit,
    onPreviewGuideChannel: (ChannelFavouriteRow) -> Unit,
    onBack: () -> Unit,
) {
}
