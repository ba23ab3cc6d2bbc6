/*
 * Function object that returns the view model's playbackProgressFor result for a row, including
 * null.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlaybackProgress

internal class PlaybackProgressForFunction(vm: AppViewModel) :
    (ChannelFavouriteRow) -> PlaybackProgress? by vm::playbackProgressFor
