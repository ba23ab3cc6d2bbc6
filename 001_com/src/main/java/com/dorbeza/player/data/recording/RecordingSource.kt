/*
 * Immutable channel record: ids, display name, stream URL and optional logo.
 */
package com.dorbeza.player.data.recording

data class RecordingSource(
    val id: Long,
    val playlistId: Long,
    val channelUid: String,
    val name: String,
    val streamUrl: String,
    val logoUrl: String?,
)
