/*
 * Function object that forwards a row to the view model's toggleFavourite on each call.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

internal class ToggleFavouriteFunction(vm: AppViewModel) : (ChannelFavouriteRow) -> Unit by vm::toggleFavourite
