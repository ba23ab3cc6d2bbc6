/*
 * Function object that looks up progress for a row and episode through the view model's
 * playbackProgressForEpisode. A null result is passed back unchanged.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlaybackProgress

internal class PlaybackProgressForEpisodeFunction(vm: AppViewModel) :
    (ChannelFavouriteRow, SeriesEpisode) -> PlaybackProgress? by vm::playbackProgressForEpisode
