/*
 * Supplies publishPlaylistProgress as a progress callback for playlist imports.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress

private fun AppViewModel.replacementIdProgressCallback1(): (PlaylistImportProgress) -> Unit = this::publishPlaylistProgress
