/*
 * Fetches and stores an expiry for each URL-sourced playlist whose source does not start with
 * portal:, in any case.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType

suspend fun StreamRepository.refreshPlaylistExpirations(playlists: List<PlaylistEntity>) {
    val eligiblePlaylists = playlists.filter {
        it.sourceType == PlaylistSourceType.URL && !it.source.startsWith("portal:", ignoreCase = true)
    }
    eligiblePlaylists.forEach { playlist ->
        val expiresAt = fetchPlaylistExpiration(playlist.source) ?: return@forEach
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(expiresAt, playlist.id)
    }
}
