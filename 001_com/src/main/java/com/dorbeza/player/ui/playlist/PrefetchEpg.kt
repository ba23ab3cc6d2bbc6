/*
 * Delegates to the view model to start a silent EPG prefetch.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.viewmodel.AppViewModel

fun prefetchEpg(viewModel: AppViewModel) {
    viewModel.prefetchEpgSilently()
}
