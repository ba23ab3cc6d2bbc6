/*
 * Snapshot of the last played channel and the browsing view around it.
 */
package com.dorbeza.player.data.playback

data class LastPlayedChannelState(
    val channelId: Long,
    val playlistId: Long,
    val selectedGroup: String,
    val contentSection: String
)
