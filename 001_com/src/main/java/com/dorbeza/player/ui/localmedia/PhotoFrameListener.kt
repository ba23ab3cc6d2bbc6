package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.dorbeza.player.ui.player.DorbeZaPlayer
import com.dorbeza.player.ui.player.PlaybackState

/**
 * Marks the video frame as ready once the first frame is rendered, and clears it
 * when playback ends or goes idle.
 */
fun DisposableEffectScope.PhotoFrameListener(
    videoFrameReadyDelegate: MutableState<Boolean>
) = object : DorbeZaPlayer.Listener {
    // Only the first rendered frame sets the flag; it stays set until playback ends or goes idle.
    override fun onFirstVideoFrameRendered() {
        videoFrameReadyDelegate.value = true
    }

    override fun onPlaybackStateChanged(state: PlaybackState) {
        // Other states such as buffering leave the flag unchanged.
        if (state == PlaybackState.ENDED || state == PlaybackState.IDLE) {
            videoFrameReadyDelegate.value = false
        }
    }
}
