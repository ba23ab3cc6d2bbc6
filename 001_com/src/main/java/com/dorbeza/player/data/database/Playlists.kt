/*
 * Carries one stored playlist row as an immutable value.
 */
package com.dorbeza.player.data.database

import app.cash.sqldelight.ColumnAdapter
import com.dorbeza.player.data.model.PlaylistSourceType

data class Playlists(
    val id: Long,
    val name: String,
    val source: String,
    val sourceType: PlaylistSourceType,
    val epgUrl: String?,
    val pin: String?,
    val expiresAt: Long?,
    val createdAt: Long
) {
    /**
     * Bundles the ColumnAdapter that converts sourceType to and from its stored String form.
     */
    class Adapter(
        val sourceTypeAdapter: ColumnAdapter<PlaylistSourceType, String>
    )
}
