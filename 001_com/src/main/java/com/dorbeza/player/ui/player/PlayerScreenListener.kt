/*
 * Bridges DorbeZaPlayer callbacks into Compose MutableState holders owned by the player screen, so
 * the UI recomposes from player events. Recoverable errors go to scheduleReconnect with the shared
 * retry state. Terminal errors stop reconnecting and cancel the retry coroutines. Live streams
 * that reach ENDED are also passed to scheduleReconnect, while READY clears the error and
 * reconnecting flags. The same retryScope is cancelled by PlayerScreenExitDispose, which also
 * removes this listener.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.MutableState
import com.dorbeza.player.viewmodel.PlayerItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

class PlayerScreenListener(
    private val player: DorbeZaPlayer,
    private val retryScope: CoroutineScope,
    private val providerSlotRecovery: MutableState<Boolean>,
    private val isVod: Boolean,
    private val reconnecting: MutableState<Boolean>,
    private val terminalFailure: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
    private val error: MutableState<String?>,
    private val recoveryPosition: MutableState<Long>,
    private val positionMs: MutableState<Long>,
    private val item: PlayerItem,
    private val userAgent: String?,
    private val playbackState: MutableState<PlaybackState>,
    private val isPlaying: MutableState<Boolean>,
    private val subtitleTracks: MutableState<List<SubtitleTrack>>,
    private val selectedSubtitleId: MutableState<String?>,
    private val subtitleSearching: MutableState<Boolean>,
    private val subtitleStatusMessage: MutableState<String?>,
    private val streamQuality: MutableState<String?>,
    private val streamFps: MutableState<Float?>,
    private val streamAudioChannels: MutableState<Int?>
) : DorbeZaPlayer.Listener {
    /**
     * Recoverable errors feed the shared reconnect logic; any other error is treated as final and
     * its message is shown.
     */
    override fun onPlayerError(message: String, isRecoverable: Boolean) {
        if (isRecoverable) {
            // A rejected or busy provider slot is flagged before reconnecting
            if (player.lastFailure == PlaybackFailure.REJECTED || player.lastFailure == PlaybackFailure.BUSY) {
                providerSlotRecovery.value = true
            }
            // Only this error path passes the message on; the live ENDED path below calls without
            // it.
            scheduleReconnect(player, isVod, retryScope, reconnecting, terminalFailure, providerSlotRecovery, retryCount, error, recoveryPosition, positionMs, item, userAgent, message)
        } else {
            terminalFailure.value = true
            reconnecting.value = false
            // Cancels pending reconnect coroutines in retryScope while keeping the scope itself
            // usable.
            retryScope.coroutineContext[Job]?.cancelChildren()
            error.value = message
        }
    }

    override fun onPlaybackStateChanged(state: PlaybackState) {
        playbackState.value = state
        when(state) {
            PlaybackState.READY -> {
                error.value = null
                reconnecting.value = false
            }
            PlaybackState.ENDED -> {
                // Only live streams reconnect on ENDED; VOD endings are left to the exit dispose
                // progress report.
                if (!isVod) scheduleReconnect(player, isVod, retryScope, reconnecting, terminalFailure, providerSlotRecovery, retryCount, error, recoveryPosition, positionMs, item, userAgent)
            }
            else -> {}
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onSubtitleTracksChanged(tracks: List<SubtitleTrack>) {
        subtitleTracks.value = tracks
        // The selection is overwritten only when a track reports isSelected; if none does, the
        // previous id stays.
        tracks.firstOrNull { it.isSelected }?.let { selectedSubtitleId.value = it.id }
    }

    override fun onSubtitleSelectionChanged(trackId: String?) {
        selectedSubtitleId.value = trackId
    }

    override fun onSubtitleSearchStateChanged(searching: Boolean) {
        subtitleSearching.value = searching
    }

    override fun onSubtitleStatusChanged(message: String?) {
        subtitleStatusMessage.value = message
    }

    override fun onFormatChanged(width: Int, height: Int, fps: Float, audioChannels: Int) {
        streamQuality.value = streamQualityLabel(width, height)
        // Non-positive values become null; for example, fps 0f and 0 audio channels both clear
        // their fields.
        streamFps.value = fps.takeIf { it > 0f }
        streamAudioChannels.value = audioChannels.takeIf { it > 0 }
    }

    override fun onFirstVideoFrameRendered() {
        super.onFirstVideoFrameRendered()
    }
}
