/*
 * Exposes publishPlaylistProgress as a function reference bound to this view model.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.PlaylistImportProgress

internal fun AppViewModel.publishProgressRef(): (PlaylistImportProgress) -> Unit =
  this::publishPlaylistProgress
