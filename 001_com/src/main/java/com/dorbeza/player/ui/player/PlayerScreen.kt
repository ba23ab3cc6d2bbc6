/*
 * Plays one item full-window with its controls, reconnects after failures, and offers resume,
 * track choice and next-episode autoplay. PlayerScreen keeps its per-stream state remembered under
 * the item's URL, so a new URL starts from fresh values. A listener built from that state follows
 * the player's events. scheduleReconnect counts attempts, waits and reloads the URL until
 * playbackRecoveryLimit makes the failure terminal, after which retry starts a fresh set of
 * attempts at the viewer's request. A polling loop feeds position and duration to the slider, the
 * progress save and the autoplay countdown. Once the stream is READY, a queued position is sought,
 * and after a stable stretch the retry budget is restored.
 */
package com.dorbeza.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.util.BackHandler
import com.dorbeza.player.viewmodel.AppViewModel
import com.dorbeza.player.viewmodel.PlayerItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-window playback of the view model's current item.
 */
@Composable
internal fun PlayerScreen(
    vm: AppViewModel,
    item: PlayerItem,
    onSaveProgress: (PlayerItem, Long, Long, Boolean) -> Unit,
    onStartOver: (PlayerItem) -> Unit,
    onPlayNextEpisode: (PlayerItem, SeriesEpisode) -> Unit,
    onBack: () -> Unit,
) {
    val uiState by vm.uiState.collectAsState()
    // Kept collected so previous/next channel have the group's rows even when the player was
    // opened without the channel list.
    val channels by vm.channels.collectAsState()
    val player = rememberDorbeZaPlayer(uiState.hardwareDecoding)
    // Every content type other than LIVE counts as VOD, which enables the seek bar, the resume
    // prompt and resuming after a reconnect.
    val isVod = item.contentType != ChannelContentType.LIVE
    // The effect below captures this value when it starts; because that effect is keyed only on
    // the player and URL, a change of user agent alone does not reload the stream.
    val userAgent = uiState.userAgent
    // Holds the pending reconnect job; cancelling its children leaves at most one reload waiting.
    val retryScope = rememberCoroutineScope()

    // Everything below belongs to one stream: a new URL (next channel or episode) starts afresh,
    // while the same item with its episode list attached later keeps playing.
    val key = item.url
    // When set, scheduleReconnect stops the player and uses the longer handover and cool-down
    // waits; it is cleared by stable playback or by retry.
    val providerSlotRecovery = remember(key) { mutableStateOf(false) }
    val reconnecting = remember(key) { mutableStateOf(false) }
    // Once set, scheduleReconnect returns at once until retry clears it.
    val terminalFailure = remember(key) { mutableStateOf(false) }
    // Compared against playbackRecoveryLimit, and shown as the attempt number while reconnecting.
    val retryCount = remember(key) { mutableStateOf(0) }
    val error = remember(key) { mutableStateOf<String?>(null) }
    // Position to seek to once the stream is READY: the resume point, or where a VOD reconnect
    // left off.
    val recoveryPosition = remember(key) { mutableStateOf(0L) }
    val positionMs = remember(key) { mutableStateOf(0L) }
    // Starts from the saved duration so the slider has a range before the player reports one.
    val durationMs = remember(key) { mutableStateOf(item.resumeDurationMs) }
    val playbackState = remember(key) { mutableStateOf(PlaybackState.IDLE) }
    val isPlaying = remember(key) { mutableStateOf(false) }
    val subtitleTracks = remember(key) { mutableStateOf(emptyList<SubtitleTrack>()) }
    val selectedSubtitleId = remember(key) { mutableStateOf<String?>(null) }
    val subtitleSearching = remember(key) { mutableStateOf(false) }
    val subtitleStatusMessage = remember(key) { mutableStateOf<String?>(null) }
    val streamQuality = remember(key) { mutableStateOf<String?>(null) }
    val streamFps = remember(key) { mutableStateOf<Float?>(null) }
    val streamAudioChannels = remember(key) { mutableStateOf<Int?>(null) }
    // Replaced on each change by the value that beginTransition or cancel returns.
    val nextEpisodeSession = remember(key) { mutableStateOf(NextEpisodeAutoplaySession()) }
    // A VOD item with a saved position asks first, unless the caller already chose.
    val resumePrompt = remember(key) {
        // Live items never ask. For a VOD item, a saved position of 4_999 ms plays from the start
        // without asking, while 5_000 ms asks.
        mutableStateOf(isVod && !item.resumeDecisionMade && !item.playbackFinished && item.resumePositionMs >= 5_000L)
    }
    // Non-null only while the slider is dragged; during that time the slider shows this value
    // instead of the polled position.
    val seekPosition = remember(key) { mutableStateOf<Float?>(null) }

    // Keyed on the player and URL, so a new stream first runs the old effect's exit dispose, which
    // receives the listener, and only then attaches a new listener.
    DisposableEffect(player, key) {
        val listener = PlayerScreenListener(
            player, retryScope, providerSlotRecovery, isVod, reconnecting, terminalFailure, retryCount,
            error, recoveryPosition, positionMs, item, userAgent, playbackState, isPlaying, subtitleTracks,
            selectedSubtitleId, subtitleSearching, subtitleStatusMessage, streamQuality, streamFps,
            streamAudioChannels,
        )
        player.addListener(listener)
        player.attachRecoveryController()
        // The stream is loaded later, by whichever prompt button the viewer presses.
        if (resumePrompt.value) {
            // Nothing plays until the viewer picks resume or start over.
            player.stop()
        } else {
            // When the caller has already chosen, the saved position is queued for the seek on
            // READY; a finished item plays from zero.
            if (isVod && item.resumeDecisionMade && !item.playbackFinished) recoveryPosition.value = item.resumePositionMs
            player.setMediaItem(item.url, userAgent)
        }
        PlayerScreenExitDispose(
            isVod, player, onSaveProgress, item, retryScope, listener, nextEpisodeSession, playbackState, durationMs,
        )
    }

    // Position and duration, for the slider, the saved progress and the next-episode countdown.
    LaunchedEffect(player, key) {
        // Polls every 250 ms; a negative position is shown as 0, and a duration is kept only when
        // positive, so an unknown duration keeps the last known one.
        while (true) {
            positionMs.value = player.currentPosition.coerceAtLeast(0L)
            player.duration.takeIf { it > 0L }?.let { durationMs.value = it }
            delay(250)
        }
    }

    // Restarts on every state change, so leaving READY cancels the wait below; the budget resets
    // only after an unbroken READY stretch of STABLE_PLAYBACK_RESET_MILLIS.
    LaunchedEffect(player, key, playbackState.value) {
        if (playbackState.value != PlaybackState.READY) return@LaunchedEffect
        // The position is cleared before the seek, so a later READY, for example after buffering,
        // does not jump back.
        recoveryPosition.value.takeIf { it > 0L }?.let {
            recoveryPosition.value = 0L
            player.seekTo(it)
        }
        // Stable playback earns the stream a fresh set of reconnect attempts.
        delay(STABLE_PLAYBACK_RESET_MILLIS)
        retryCount.value = 0
        providerSlotRecovery.value = false
    }

    val nextEpisode = nextSeriesEpisode(item.seriesEpisodes, item.seriesEpisode)
    // Recomputed on every recomposition, and the 250 ms polling drives recomposition, so the
    // countdown keeps advancing.
    val autoplay = nextEpisodeAutoplayState(positionMs.value, durationMs.value, nextEpisode != null, nextEpisodeSession.value)
    // The transitionStarted guard keeps the button and the autoplay from both starting a
    // transition.
    val playNext = {
        if (nextEpisode != null && !nextEpisodeSession.value.transitionStarted) {
            // The exit dispose skips a transition, so the finished episode is saved here.
            onSaveProgress(item, positionMs.value, durationMs.value, true)
            nextEpisodeSession.value = nextEpisodeSession.value.beginTransition()
            onPlayNextEpisode(item, nextEpisode)
        }
    }
    val ended = playbackState.value == PlaybackState.ENDED
    if (nextEpisode != null && nextEpisodeSession.value.canTransition(autoplay, ended, isPlaying.value)) {
        // This effect enters composition the first time the condition holds and is keyed on the
        // URL, so it fires once per stream.
        LaunchedEffect(key) { playNext() }
    }

    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            VideoPlayerView(player, Modifier.fillMaxSize(), cropToFill = false)
        }
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(item.name, style = MaterialTheme.typography.titleMedium)
                streamQuality.value?.let { Text(it) }
                when {
                    // Reconnecting takes precedence over every player state, including buffering.
                    reconnecting.value -> Text("Reconnecting (attempt ${retryCount.value})…")
                    playbackState.value == PlaybackState.BUFFERING -> Text("Buffering…")
                    playbackState.value == PlaybackState.READY && isPlaying.value -> Text("Playing")
                    playbackState.value == PlaybackState.READY -> Text("Paused")
                    ended -> Text("Finished")
                }
            }
            // A message appears only when error is set, and each such message offers a retry.
            error.value?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f, fill = false))
                    TextButton(
                        onClick = { retry(player, item, userAgent, retryScope, terminalFailure, reconnecting, retryCount, error, providerSlotRecovery) },
                        content = `ComposableSingletons$PlayerScreenKt`.`lambda$55542199`,
                    )
                }
            }
            (subtitleStatusMessage.value ?: "Searching subtitles…".takeIf { subtitleSearching.value })?.let { Text(it) }
            if (resumePrompt.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Queues the saved position for the seek on READY before loading the stream.
                    WordButton("Resume from ${formatTime(item.resumePositionMs)}") {
                        resumePrompt.value = false
                        recoveryPosition.value = item.resumePositionMs
                        player.setMediaItem(item.url, userAgent)
                    }
                    // recoveryPosition stays 0, so the stream plays from the start.
                    WordButton("Start over") {
                        resumePrompt.value = false
                        onStartOver(item)
                        player.setMediaItem(item.url, userAgent)
                    }
                }
            }
            if (autoplay.promptVisible && nextEpisode != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val countdown = if (autoplay.countdownActive) " in ${autoplay.secondsRemaining} s" else ""
                    Text("Next: S${nextEpisode.season} E${nextEpisode.episodeNumber} ${nextEpisode.title}$countdown")
                    WordButton("Play next episode", onClick = playNext)
                    WordButton("Cancel") { nextEpisodeSession.value = nextEpisodeSession.value.cancel() }
                }
            }
            if (isVod) {
                // For an unknown duration of 0, the slider is disabled and its range becomes 0..1,
                // so the range stays valid.
                val duration = durationMs.value.coerceAtLeast(0L)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The seek happens only when the drag finishes, not on each change of the
                    // value.
                    Slider(
                        value = (seekPosition.value ?: positionMs.value.toFloat()).coerceIn(0f, duration.toFloat()),
                        onValueChange = { seekPosition.value = it },
                        onValueChangeFinished = {
                            seekPosition.value?.let { player.seekTo(it.toLong()) }
                            seekPosition.value = null
                        },
                        valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
                        enabled = duration > 0L,
                        modifier = Modifier.weight(1f),
                    )
                    Text("${formatTime(positionMs.value)} / ${formatTime(duration)}")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                WordButton("Back", onClick = onBack)
                // The label follows the listener-fed isPlaying value, not the last button pressed.
                if (isPlaying.value) WordButton("Pause") { player.pause() } else WordButton("Play") { player.play() }
                if (!isVod) {
                    // Live only; both buttons are disabled when the list holds one channel or
                    // none, and the view model steps by -1 or +1 within the current group.
                    WordButton("Previous channel", enabled = channels.size > 1) { vm.playAdjacentInCurrentGroup(-1) }
                    WordButton("Next channel", enabled = channels.size > 1) { vm.playAdjacentInCurrentGroup(1) }
                }
                TrackMenus(player, subtitleTracks.value, selectedSubtitleId.value)
            }
        }
    }
}

/**
 * Subtitle and audio-track choices; the audio tracks are read from the player when the menu
 * opens.
 */
@Composable
private fun TrackMenus(player: DorbeZaPlayer, subtitles: List<SubtitleTrack>, selectedSubtitleId: String?) {
    val subtitlesOpen = remember { mutableStateOf(false) }
    val audioOpen = remember { mutableStateOf(false) }
    val audioTracks = remember { mutableStateOf(emptyList<AudioTrack>()) }
    Box {
        WordButton("Subtitles") { subtitlesOpen.value = true }
        DropdownMenu(subtitlesOpen.value, onDismissRequest = { subtitlesOpen.value = false }) {
            DropdownMenuItem(
                text = { Text(if (selectedSubtitleId == null) "Off (selected)" else "Off") },
                onClick = { player.selectSubtitle(null); subtitlesOpen.value = false },
                leadingIcon = `ComposableSingletons$PlayerScreenKt`.`lambda$_481652374`,
            )
            subtitles.forEach { track ->
                DropdownMenuItem(
                    text = { Text(if (track.id == selectedSubtitleId) "${track.name} (selected)" else track.name) },
                    onClick = { player.selectSubtitle(track); subtitlesOpen.value = false },
                    leadingIcon = `ComposableSingletons$PlayerScreenKt`.`lambda$_982751546`,
                )
            }
        }
    }
    Box {
        WordButton("Audio") {
            // The track list is read once, when the menu opens, so later changes appear only on
            // the next opening.
            audioTracks.value = player.audioTracks()
            audioOpen.value = true
        }
        DropdownMenu(audioOpen.value, onDismissRequest = { audioOpen.value = false }) {
            DropdownMenuItem(text = `ComposableSingletons$PlayerScreenKt`.`lambda$_320920928`, onClick = {}, enabled = false)
            // This entry passes null to selectAudio, unlike the track entries below, which pass
            // their track.
            TextButton(
                onClick = { player.selectAudio(null); audioOpen.value = false },
                content = `ComposableSingletons$PlayerScreenKt`.`lambda$77103047`,
            )
            audioTracks.value.forEach { track ->
                DropdownMenuItem(
                    text = { Text(if (track.selected) "${track.label} (selected)" else track.label) },
                    onClick = { player.selectAudio(track); audioOpen.value = false },
                    leadingIcon = `ComposableSingletons$PlayerScreenKt`.`lambda$_623932215`,
                )
            }
        }
    }
}

@Composable
private fun WordButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled) { Text(text) }
}

/** "1:05" for 65 s, "1:01:05" from an hour on. */
private fun formatTime(ms: Long): String {
    // For 3_665_000 ms the total is 3665 s, giving h 1, m 1 and s 5, so "1:01:05"; a negative
    // input gives "0:00".
    val total = ms.coerceAtLeast(0L) / 1_000L
    val (h, m, s) = Triple(total / 3_600, total / 60 % 60, total % 60)
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** The viewer's retry after a terminal failure: a fresh set of attempts on the same stream. */
private fun retry(
    player: DorbeZaPlayer,
    item: PlayerItem,
    userAgent: String,
    retryScope: CoroutineScope,
    terminalFailure: MutableState<Boolean>,
    reconnecting: MutableState<Boolean>,
    retryCount: MutableState<Int>,
    error: MutableState<String?>,
    providerSlotRecovery: MutableState<Boolean>,
) {
    // The pending reconnect is cancelled so it cannot reload on top of this one; clearing the
    // flags and the count lets scheduleReconnect run again with a full budget.
    retryScope.coroutineContext[Job]?.cancelChildren()
    terminalFailure.value = false
    reconnecting.value = false
    providerSlotRecovery.value = false
    retryCount.value = 0
    error.value = null
    player.setMediaItem(item.url, userAgent)
}

/**
 * Frame size as a quality label: "4K", "FHD", "HD" or "SD", by the larger of width or height
 * class (1920x800 is FHD); null while either side is unknown (zero or less).
 */
internal fun streamQualityLabel(width: Int, height: Int): String? = when {
    // 0x720 is null; 1000x720 is HD by its height; 1920x800 is FHD by its width.
    width <= 0 || height <= 0 -> null
    width >= 3_840 || height >= 2_160 -> "4K"
    width >= 1_920 || height >= 1_080 -> "FHD"
    width >= 1_280 || height >= 720 -> "HD"
    else -> "SD"
}

/**
 * Reloads the stream after a recoverable failure (or a live stream that ended), after
 * [playbackRetryDelayMillis]; a provider that holds the previous connection (REJECTED/BUSY) is
 * given its slot back first and a longer cool-down. Once [playbackRecoveryLimit] attempts are
 * spent the failure is terminal and its message is shown. A VOD item resumes where it stopped.
 */
internal fun scheduleReconnect(
    player: DorbeZaPlayer,
    isVod: Boolean,
    retryScope: CoroutineScope,
    reconnecting: MutableState<Boolean>,
    terminalFailure: MutableState<Boolean>,
    providerSlotRecovery: MutableState<Boolean>,
    retryCount: MutableState<Int>,
    error: MutableState<String?>,
    recoveryPosition: MutableState<Long>,
    positionMs: MutableState<Long>,
    item: PlayerItem,
    userAgent: String?,
    message: String? = null,
) {
    if (terminalFailure.value) return
    val failure = player.lastFailure
    // The limit depends on the last failure, which may be null. For example, with a limit of 3,
    // attempts 1 to 3 are scheduled and the next failure becomes terminal.
    if (retryCount.value >= playbackRecoveryLimit(failure)) {
        terminalFailure.value = true
        reconnecting.value = false
        // The player's failure message is preferred, then the caller's message, then the network
        // message.
        error.value = failure?.message ?: message ?: PlaybackFailure.NETWORK.message
        return
    }
    val attempt = retryCount.value + 1
    retryCount.value = attempt
    reconnecting.value = true
    // A position of 0 is skipped, so a failure before playback starts keeps any resume point
    // already queued.
    if (isVod && positionMs.value > 0L) recoveryPosition.value = positionMs.value
    // Only the newest reconnect stays scheduled.
    retryScope.coroutineContext[Job]?.cancelChildren()
    retryScope.launch {
        // Stopping the player releases the provider's connection, and the two delays then run one
        // after the other before the reload.
        if (providerSlotRecovery.value) {
            player.stop()
            delay(PROVIDER_HANDOVER_DELAY_MILLIS)
            delay(PROVIDER_COOLDOWN_RETRY_MILLIS)
        } else {
            // The wait depends on the attempt number.
            delay(playbackRetryDelayMillis(attempt))
        }
        // A null user agent is sent as an empty string.
        player.setMediaItem(item.url, userAgent.orEmpty())
    }
}
