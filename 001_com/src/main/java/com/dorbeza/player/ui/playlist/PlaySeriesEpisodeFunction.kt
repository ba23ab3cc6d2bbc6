/*
 * Function object that forwards a row and a series episode to playSeriesEpisode on the given view
 * model.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.viewmodel.AppViewModel

internal class PlaySeriesEpisodeFunction(vm: AppViewModel) : (ChannelFavouriteRow, SeriesEpisode) -> Unit by vm::playSeriesEpisode
