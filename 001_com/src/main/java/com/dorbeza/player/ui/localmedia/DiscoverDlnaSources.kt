/*
 * Runs a DLNA discovery, saves each server found through the repository, reloads the shown source
 * list, then clears the loading flag and sets a message when nothing was found.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.localmedia.LocalMediaRepository
import com.dorbeza.player.data.localmedia.SavedMediaSource
import com.dorbeza.player.data.localmedia.discoverDlnaMediaServers

internal suspend fun discoverDlnaSources(
    repository: LocalMediaRepository,
    sources: MutableState<List<SavedMediaSource>>,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Any failure during discovery is treated the same as finding no servers.
    val discovered = runCatching { discoverDlnaMediaServers() }.getOrDefault(emptyList())

    discovered.forEach { source -> repository.save(source) }
    refreshSources(repository, sources)

    loading.value = false

    if (discovered.isEmpty()) {
        message.value = "No DLNA media servers found. Check that the server is on the same network."
    }
}
