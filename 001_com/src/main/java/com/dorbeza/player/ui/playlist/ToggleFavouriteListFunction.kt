/*
 * Forwards a row to the view model's toggleFavourite, the same target ToggleFavouriteFunction
 * uses.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

internal class ToggleFavouriteListFunction(vm: AppViewModel) : (ChannelFavouriteRow) -> Unit by vm::toggleFavourite
