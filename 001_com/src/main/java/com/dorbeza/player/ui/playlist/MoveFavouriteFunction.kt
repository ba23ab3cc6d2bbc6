/*
 * Adapts the view model's moveFavourite into a (row, Int) function object. Each call forwards both
 * arguments unchanged.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

internal class MoveFavouriteFunction(vm: AppViewModel) : (ChannelFavouriteRow, Int) -> Unit by vm::moveFavourite
