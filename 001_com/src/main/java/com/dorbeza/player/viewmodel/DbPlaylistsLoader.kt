/*
 * Takes one snapshot of the stored playlists by suspending until the repository's playlist flow
 * emits once, then returns that list without collecting any further emissions.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.PlaylistEntity
import kotlinx.coroutines.flow.first

private class DbPlaylistsLoader constructor(
        private val viewModel: AppViewModel
    ) {
        suspend fun run(): List<PlaylistEntity> {
            return viewModel.repository.observePlaylists().first()
        }
    }
