package com.dorbeza.player.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by channelId alone, so each channel can be stored here at most once.
 */
@Entity(tableName = "favourite_channels")
data class FavouriteChannelEntity(
    @PrimaryKey
    val channelId: Long,
    val addedAt: Long = System.currentTimeMillis()
)
