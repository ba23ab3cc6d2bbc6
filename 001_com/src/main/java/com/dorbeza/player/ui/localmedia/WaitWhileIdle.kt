/*
 * Polls the player's playback state at a fixed interval until playback is active.
 */
package com.dorbeza.player.ui.localmedia

import com.dorbeza.player.ui.player.DorbeZaPlayer
import com.dorbeza.player.ui.player.PlaybackState

import kotlinx.coroutines.delay

/** Waits until playback leaves IDLE or ENDED. */
suspend fun waitWhileIdle(player: DorbeZaPlayer) {
    while (player.playbackState == PlaybackState.IDLE ||
        player.playbackState == PlaybackState.ENDED
    ) {
        // The delay suspends rather than blocks, so cancelling the caller ends the wait here.
        delay(50)
    }
}
