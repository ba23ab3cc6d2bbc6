/*
 * Describes one playable entry of a playlist, linked by playlistId; id and sourceOrder default to
 * 0 and contentType to LIVE.
 */
package com.dorbeza.player.data.model

data class ChannelEntity(
    val id: Long = 0,
    val playlistId: Long,
    val name: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val groupTitle: String? = null,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val contentType: ChannelContentType = ChannelContentType.LIVE,
    val sourceOrder: Long = 0L
)
