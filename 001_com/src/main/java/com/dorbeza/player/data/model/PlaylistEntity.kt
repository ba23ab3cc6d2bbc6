package com.dorbeza.player.data.model

/**
 * An id of 0 stands for a playlist not yet stored; createdAt is milliseconds since epoch.
 */
data class PlaylistEntity(
    val id: Long = 0,
    val name: String,
    val source: String,
    val sourceType: PlaylistSourceType,
    val epgUrl: String? = null,
    val pin: String? = null,
    val expiresAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
