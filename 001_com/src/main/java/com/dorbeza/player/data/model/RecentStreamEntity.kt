/*
 * Snapshot of a played stream; channelId may be null, and playedAt defaults to construction time
 * in milliseconds.
 */
package com.dorbeza.player.data.model

data class RecentStreamEntity(
    val id: Long = 0,
    val channelId: Long? = null,
    val channelName: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val groupTitle: String? = null,
    val playedAt: Long = System.currentTimeMillis()
)
