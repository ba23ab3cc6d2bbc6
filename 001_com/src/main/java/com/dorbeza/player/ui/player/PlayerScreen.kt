package com.dorbeza.player.ui.player

import androidx.compose.runtime.Composable
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

/**
 * Full-window playback of the view model's current item.
 */
@Composable
internal fun PlayerScreen(
    vm: AppViewModel,
    item: PlayerItem,
    onSaveProgress: (PlayerItem, Long, Long, Boolean) -> Unit,
    onStartOver: (PlayerItem) -> Unit,
    onPlayNextEpisode: (PlayerItem, SeriesEpisode) -> Unit,
    onBack: () -> Unit,
) {
}
