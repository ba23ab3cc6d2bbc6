/*
 * Immutable snapshot of the next-episode countdown; defaults describe a hidden, inactive overlay.
 */
package com.dorbeza.player.ui.player

data class NextEpisodeAutoplayState(
    val visible: Boolean = false,
    val countdownActive: Boolean = false,
    val progress: Float = 0f,
    val secondsRemaining: Int = 0
)
