/*
 * Ties one playlist, channel and title key to a display title and an enabled flag.
 */
package com.dorbeza.player.data.model

data class RecordingRule(
    val id: Long = 0,
    val playlistId: Long,
    val channelUid: String,
    val titleKey: String,
    val displayTitle: String,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)
