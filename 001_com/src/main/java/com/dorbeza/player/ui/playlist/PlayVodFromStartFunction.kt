/*
 * Function object that hands a row to the view model's playVodFromStart on each call.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

internal class PlayVodFromStartFunction(vm: AppViewModel) : (ChannelFavouriteRow) -> Unit by vm::playVodFromStart
