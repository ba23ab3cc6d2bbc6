/*
 * Compose disposal hook for the player screen that saves VOD progress and then detaches from the
 * player. Progress goes to onProgress with the clamped position, a duration and whether playback
 * ended. After that, pending retry work is cancelled and the recovery controller and listener are
 * removed.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.dorbeza.player.viewmodel.PlayerItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

internal class PlayerScreenExitDispose(
    private val isVod: Boolean,
    private val player: DorbeZaPlayer,
    private val onProgress: (PlayerItem, Long, Long, Boolean) -> Unit,
    private val item: PlayerItem,
    private val retryScope: CoroutineScope,
    private val listener: PlayerScreenListener,
    private val nextEpisodeSession: MutableState<NextEpisodeAutoplaySession>,
    private val playbackState: MutableState<PlaybackState>,
    private val durationMs: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped once a next-episode transition has begun.
        if (isVod && !nextEpisodeSession.value.transitionStarted) {
            val pos = player.currentPosition.coerceAtLeast(0L)
            // Progress is only reported past 5 s or once playback has ended
            if (pos >= 5000L || playbackState.value == PlaybackState.ENDED) {
                // A non-positive player duration, for example 0, falls back to the last value held
                // in durationMs.
                val dur = player.duration.takeIf { it > 0 } ?: durationMs.value
                onProgress(item, pos, dur, playbackState.value == PlaybackState.ENDED)
            }
        }
        // Cancels only the child coroutines, so the scope's own Job stays active.
        retryScope.coroutineContext[Job]?.cancelChildren()
        player.detachRecoveryController()
        player.removeListener(listener)
    }
}
