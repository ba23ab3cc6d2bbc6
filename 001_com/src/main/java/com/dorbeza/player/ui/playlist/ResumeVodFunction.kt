/*
 * Function object that forwards each row to the view model's resumeVod.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.viewmodel.AppViewModel

internal class ResumeVodFunction(vm: AppViewModel) : (ChannelFavouriteRow) -> Unit by vm::resumeVod
