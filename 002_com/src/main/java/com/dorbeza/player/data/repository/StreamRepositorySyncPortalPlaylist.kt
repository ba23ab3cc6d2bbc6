/*
 * Turns one portal check-in into a local playlist id by choosing one of three paths from the
 * returned record: delete the local copies, download from a URL, or parse inline M3U text. Both
 * import paths first save a fresh playlist. If an earlier row already has a matching source, the
 * fresh row is passed as a temporary to replacePlaylistContentsFromTemporary and the earlier id is
 * returned, so callers keep a stable id. A null result means nothing was imported, and no
 * acknowledgement follows it.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.Playlists
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.portal.PortalPlaylist

// Reads one Portal device, pulls its assigned playlist, then acknowledges it
// only after the local DB accepts the content. Local copies are tracked under
// the source `portal:<mac>`, so they can be found and replaced or deleted
// without knowing the local row id.

internal suspend fun StreamRepository.syncPortalPlaylist(
    onProgress: ((PlaylistImportProgress) -> Unit)?,
    macAddress: String,
): Long? {
    onProgress?.invoke(PlaylistImportProgress("Connecting to playlist…"))
    // A failed or empty check-in returns null after only the first progress message, and nothing
    // is acknowledged.
    val playlist = portalClient.checkIn(macAddress) ?: return null
    val portalSource = "portal:${macAddress}"
    val playlistId = when {
        // Portal asked to remove this device's playlist. Delete the local
        // copies and return -1 as a sentinel; nothing is acknowledged.
        playlist.deletePlaylist -> {
            // The portal's own list is joined with this device's source and cleaned up: for
            // example [" portal:AA ", ""] plus "portal:AA" collapses to the single entry
            // "portal:AA".
            val sources = (playlist.deleteSources + portalSource)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            deletePlaylistsBySources(sources)
            println("DorbeZa Portal deleted local playlist for $macAddress sources=${sources.size}")
            return -1L
        }
        playlist.playlistUrl != null -> {
            val newSource = portalSource
            val oldSource = playlist.playlistUrl
            // The lookup matches either the portal source or the bare playlist URL, so a copy
            // stored earlier under its URL is also found and kept as the target.
            val existing = database.dorbeZaDatabaseQueries
                .getFirstPlaylistBySources(listOf(newSource, oldSource))
                .executeAsOneOrNull()?.id
            val fetched = addPlaylistFromUrl(
                name = playlist.name,
                url = playlist.playlistUrl,
                epgUrl = playlist.epgUrl,
                pin = playlist.pin,
                sourceOverride = newSource,
                onProgress = onProgress,
            )
            // If no earlier row exists, or the import returned that same id, the fetched id is
            // returned as is. The expiry is read from the fetched row before the replace so it can
            // be carried onto the kept row.
            if (existing != null && existing != fetched) {
                val fetchedPlaylist = database.dorbeZaDatabaseQueries.getPlaylist(fetched).executeAsOneOrNull()
                replacePlaylistContentsFromTemporary(
                    targetPlaylistId = existing,
                    temporaryPlaylistId = fetched,
                    name = playlist.name,
                    source = newSource,
                    sourceType = PlaylistSourceType.URL,
                    epgUrl = playlist.epgUrl,
                    pin = playlist.pin,
                    expiresAt = fetchedPlaylist?.expiresAt,
                )
                existing
            } else fetched
        }
        playlist.m3uContent != null -> {
            val source = portalSource
            val existing = database.dorbeZaDatabaseQueries
                .getFirstPlaylistBySources(listOf(source)).executeAsOneOrNull()?.id
            val tracker = onProgress?.let { callback ->
                PlaylistProgressTracker(callback).also { it.stage("Reading playlist…") }
            }
            val result = saveParsedPlaylistFromLines(
                name = playlist.name,
                source = source,
                sourceType = PlaylistSourceType.URL,
                lines = playlist.m3uContent.lineSequence(),
                epgUrl = playlist.epgUrl,
                pin = playlist.pin,
                tracker = tracker,
            )
            // If parsing saved no playlist the function returns null here, so no acknowledgement
            // is sent.
            val saved = result.playlistId ?: return null
            if (existing != null && existing != saved) {
                // Unlike the URL path, expiresAt is passed as null here.
                replacePlaylistContentsFromTemporary(
                    targetPlaylistId = existing,
                    temporaryPlaylistId = saved,
                    name = playlist.name,
                    source = source,
                    sourceType = PlaylistSourceType.URL,
                    epgUrl = playlist.epgUrl,
                    pin = playlist.pin,
                    expiresAt = null,
                )
                existing
            } else saved
        }
        else -> null
    }
    // The delete branch has already returned, so its -1 never reaches this check. The > 0 test
    // only skips null or non-positive ids, and both assignment fields must be present.
    if (playlistId != null && playlistId > 0L &&
        playlist.assignmentId != null && playlist.acknowledgementToken != null
    ) {
        // Local persistence has completed, so the acknowledgement reports
        // an applied playlist, not just a download.
        portalClient.acknowledgeAssignment(
            macAddress = macAddress,
            assignmentId = playlist.assignmentId,
            acknowledgementToken = playlist.acknowledgementToken,
        )
    }
    return playlistId
}
