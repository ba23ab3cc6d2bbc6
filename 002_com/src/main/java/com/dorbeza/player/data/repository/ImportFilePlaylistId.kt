/*
 * Imports playlist text from a file, saves the parsed lines under the given URI and name, and
 * returns the new playlist id.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.PlaylistSourceType

suspend fun StreamRepository.importFilePlaylistId(content: String, uri: String, name: String, epgUrl: String? = null, onProgress: ((PlaylistImportProgress) -> Unit)? = null): Long {
    val progressTracker = onProgress?.let { PlaylistProgressTracker(it) }
    progressTracker?.stage("Reading playlist…")
    // A non-blank explicit EPG URL wins; null or blank falls back to detection from the content.
    val parsedEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: parser.detectEpgUrl(content)
    val result = saveParsedPlaylistFromLines(
        name = name,
        source = uri,
        sourceType = PlaylistSourceType.FILE,
        lines = content.lineSequence(),
        epgUrl = parsedEpgUrl,
        tracker = progressTracker
    )
    // A null id is reported as having no playable streams.
    return result.playlistId ?: throw IllegalStateException("No playable streams found in this playlist.")
}
