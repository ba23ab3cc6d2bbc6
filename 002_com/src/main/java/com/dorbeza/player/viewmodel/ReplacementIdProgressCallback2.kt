/*
 * Returns publishPlaylistProgress as a callback that receives playlist import progress.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress

private fun AppViewModel.replacementIdProgressCallback2(): (PlaylistImportProgress) -> Unit = this::publishPlaylistProgress
