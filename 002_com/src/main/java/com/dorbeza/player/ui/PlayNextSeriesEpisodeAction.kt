/*
 * Adapts playNextSeriesEpisode into a lambda passing the current item and next episode straight
 * through.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

private fun AppViewModel.playNextSeriesEpisodeAction(): (PlayerItem, SeriesEpisode) -> Unit = { current, next ->
    playNextSeriesEpisode(current, next)
}
