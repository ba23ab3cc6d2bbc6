/*
 * Wraps publishPlaylistProgress as a callback that forwards import progress updates.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress

private fun AppViewModel.restorePlaylistIdProgressCallback5(): (PlaylistImportProgress) -> Unit = this::publishPlaylistProgress
