/*
 * Exposes publishPlaylistProgress as a function reference taking PlaylistImportProgress values.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress

private fun AppViewModel.restorePlaylistIdProgressCallback1(): (PlaylistImportProgress) -> Unit = this::publishPlaylistProgress
