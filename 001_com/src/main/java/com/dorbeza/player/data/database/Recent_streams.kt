/*
 * Carries one recently played stream as an immutable row; channelId may be null.
 */
package com.dorbeza.player.data.database

data class Recent_streams(
    val id: Long,
    val channelId: Long?,
    val channelName: String,
    val streamUrl: String,
    val logoUrl: String?,
    val groupTitle: String?,
    val playedAt: Long
)
