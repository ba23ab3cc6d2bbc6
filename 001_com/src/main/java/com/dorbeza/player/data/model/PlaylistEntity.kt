package com.dorbeza.player.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert; createdAt is milliseconds since epoch.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val source: String,
    val sourceType: PlaylistSourceType,
    val epgUrl: String? = null,
    val pin: String? = null,
    val expiresAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
