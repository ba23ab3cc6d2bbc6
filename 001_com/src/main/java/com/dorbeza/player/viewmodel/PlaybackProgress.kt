/*
 * Records a playback position, duration, played and finished flags, defaulting to zero or false.
 */
package com.dorbeza.player.viewmodel

data class PlaybackProgress(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val wasPlayed: Boolean = false,
    val finished: Boolean = false,
    val updatedAt: Long = 0L
)
