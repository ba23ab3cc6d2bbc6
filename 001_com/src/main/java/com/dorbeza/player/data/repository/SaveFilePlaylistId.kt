/*
 * Saves file contents as a FILE playlist and returns its id, throwing when no id results.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.PlaylistSourceType

internal suspend fun StreamRepository.saveFilePlaylistId(
    epgUrl: String?,
    content: String,
    name: String,
    uri: String
): Long {
    // An epgUrl that is null, empty or only whitespace, such as "  ", falls back to the URL the
    // parser detects in the content.
    val resolvedEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: parser.detectEpgUrl(content)
    val result = saveParsedPlaylistFromLines(
        name = name,
        source = uri.toString(),
        sourceType = PlaylistSourceType.FILE,
        lines = content.lineSequence(),
        epgUrl = resolvedEpgUrl
    )
    return result.playlistId ?: error("No playable streams found in this playlist.")
}
