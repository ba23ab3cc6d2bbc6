/*
 * Wraps AppViewModel.playNextSeriesEpisode as a two-argument function object, forwarding the
 * current item and the next episode unchanged.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem

internal class PlayNextSeriesEpisodeRef(private val receiver: AppViewModel) : (PlayerItem, SeriesEpisode) -> Unit {
    override fun invoke(item: PlayerItem, nextEpisode: SeriesEpisode) {
        receiver.playNextSeriesEpisode(item, nextEpisode)
    }
}
