/*
 * Describes one programme belonging to a playlist, bounded by startMillis and stopMillis;
 * channelId and channelName may both be null.
 */
package com.dorbeza.player.data.model

data class EpgProgrammeEntity(
    val id: Long = 0,
    val playlistId: Long,
    val channelId: String?,
    val channelName: String?,
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val startMillis: Long,
    val stopMillis: Long
)
