package com.dorbeza.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dorbeza.player.viewmodel.PlayerItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

// On exit, VOD progress is reported unless a next-episode transition has started.
// Positions under 5s are skipped unless playback ended. The reported duration is
// [player.duration] when greater than zero, else the last-good [durationMs].
private class PlaybackExitOnDispose(
    private val isVod: Boolean,
    private val player: DorbeZaPlayer,
    private val onProgress: (PlayerItem, Long, Long, Boolean) -> Unit,
    private val item: PlayerItem,
    private val retryScope: CoroutineScope,
    private val listener: DorbeZaPlayer.Listener,
    private val nextEpisodeSession: MutableState<NextEpisodeAutoplaySession>,
    private val playbackState: MutableState<PlaybackState>,
    private val durationMs: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        if (isVod && !nextEpisodeSession.value.transitionStarted) {
            // Negative positions are clamped to 0, so they count as under 5s.
            val posMs = player.currentPosition.coerceAtLeast(0L)
            // Ended playback reports even at 0ms, with completed set to true.
            if (posMs >= 5_000L || playbackState.value == PlaybackState.ENDED) {
                val endDur = player.duration.takeIf { it > 0L }
                val completed = playbackState.value == PlaybackState.ENDED
                onProgress(item, posMs, endDur ?: durationMs.value, completed)
            }
        }
        // cancelChildren stops pending retries but leaves retryScope's own Job active.
        retryScope.coroutineContext[Job]?.cancelChildren()
        // Progress is read above, before the player loses its recovery controller and listener.
        player.detachRecoveryController()
        player.removeListener(listener)
    }
}
