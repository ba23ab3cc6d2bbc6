/*
 * Immutable record of one recording rule that links a playlist, a channel UID and a title key,
 * with an enabled flag and creation time.
 */
package com.dorbeza.player.data.database

data class Recording_rules(
    val id: Long,
    val playlistId: Long,
    val channelUid: String,
    val titleKey: String,
    val displayTitle: String,
    val enabled: Boolean,
    val createdAt: Long,
)
