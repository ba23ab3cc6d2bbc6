/*
 * Wraps the view model as a one-argument callback for Xtream playlist imports, passing each
 * progress update to publishPlaylistProgress.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress

internal class AppViewModelAddXtreamPlaylistProgress(private val viewModel: AppViewModel) : Function1<PlaylistImportProgress, kotlin.Unit> {
    override operator fun invoke(progress: PlaylistImportProgress) {
        viewModel.publishPlaylistProgress(progress)
    }
}
