/*
 * Plays media on the desktop through VLCJ/LibVLC and reports playback events to the app's player
 * listeners. The constructor builds the VLC factory and embedded player on the IO dispatcher and
 * then hands them to the main dispatcher, where the event adapter is registered. That adapter
 * turns each VLC callback into state changes and listener calls through onUi. A media request from
 * setMediaItem waits until the player exists and onVideoSurfaceReady has been called;
 * startPendingMediaIfReady is called from all three of those points, so whichever happens last
 * starts playback. The composables keep one instance per composition, release it on dispose and
 * draw it through VlcjVideoPlayer.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dorbeza.player.data.localmedia.resolveDesktopMediaPlayback
import com.dorbeza.player.util.redactMediaUrl
import com.dorbeza.player.util.redactSensitiveText
import com.sun.jna.NativeLibrary
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * Desktop (JVM) implementation of [DorbeZaPlayer] using VLCJ/LibVLC.
 *
 * Note: [videoOutput] in MediaPlayerEventAdapter receives (MediaPlayer, Int), not (width, height),
 * so the frame size is read from the player; frame rate and audio channels are reported as
 * unknown (-1). With [hardwareDecoding] off, VLC decodes in software.
 */
class DesktopDorbeZaPlayer(private val hardwareDecoding: Boolean = true) : DorbeZaPlayer {
    /**
     * Copy-on-write lets the init error path walk this list on an IO thread while the UI adds or
     * removes listeners, because each loop runs over a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<DorbeZaPlayer.Listener>()
    /**
     * Set only inside onUi blocks driven by VLC events, so after play() or pause() it changes only
     * once VLC reports the new state.
     */
    override var isPlaying = false
        private set
    /**
     * setMediaItem sets this to true, but the choice between play and prepare is made from
     * pendingPlayWhenReady.
     */
    override var playWhenReady = false
    override var playbackState: PlaybackState = PlaybackState.IDLE
        private set
    /**
     * SupervisorJob keeps one failing event block from cancelling the others; release cancels this
     * scope, so event work still queued after release is dropped.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * VLC sends its events from its own thread; posting them here keeps state writes and listener
     * calls on the main dispatcher.
     */
    private fun onUi(block: () -> Unit) {
        uiScope.launch { block() }
    }

    /**
     * In milliseconds from VLC, or 0 before the player exists and after release.
     */
    override val currentPosition: Long
        get() = mediaPlayer?.status()?.time() ?: 0L

    override val duration: Long
        get() = mediaPlayer?.status()?.length() ?: 0L

    override var currentUrl: String? = null
        private set

    override var lastFailure: PlaybackFailure? = null
        private set

    /**
     * -1 while there is no player or VLC reports no video dimension yet.
     */
    override val videoWidth: Int
        get() = mediaPlayer?.video()?.videoDimension()?.width ?: -1

    override val videoHeight: Int
        get() = mediaPlayer?.video()?.videoDimension()?.height ?: -1

    override val videoFps: Float
        get() = -1f

    override val audioChannels: Int
        get() = -1

    // VLCJ media player instances
    var mediaPlayerFactory by mutableStateOf<MediaPlayerFactory?>(null)
    /**
     * Compose state, so composables that read it recompose when init publishes the player and when
     * release clears it.
     */
    var mediaPlayer by mutableStateOf<EmbeddedMediaPlayer?>(null)

    // Deferred media source: started once both the VLC player and the video surface are ready.
    private var pendingUrl: String? = null
    private var pendingUserAgent: String? = null
    /**
     * Set by play() before the player is ready and by setMediaItem; it decides whether
     * startPendingMediaIfReady plays or only prepares.
     */
    private var pendingPlayWhenReady = false
    /**
     * Volatile because these flags are written on one thread and read on another, for example
     * released is set by release and read in init's main-dispatcher continuation.
     */
    @Volatile private var videoSurfaceReady = false
    @Volatile private var released = false
    /**
     * Captured on the first playing event after each setMediaItem and cleared there, so it always
     * belongs to the current media.
     */
    private var defaultAudioTrackId: Int? = null

    /**
     * Holds the active video surface; kept as [Any] and cleared on [release].
     */
    var activeVideoSurface: Any? = null

    /**
     * The VLC factory can take a while to create, so it is built off the UI thread and published
     * afterwards.
     */
    init {
        // Initialize VLC in background to avoid blocking UI
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The bundled library options come first, followed by 5000 ms caching for network,
                // live, file and TCP input, and HTTP reconnect.
                val vlcOptions = bundledVlcOptions() + listOf(
                    "--network-caching=5000",
                    "--live-caching=5000",
                    "--file-caching=5000",
                    "--tcp-caching=5000",
                    "--http-reconnect"
                )

                val factory = MediaPlayerFactory(*vlcOptions.toTypedArray())
                val player = factory.mediaPlayers().newEmbeddedMediaPlayer()

                // The player is published on the main dispatcher, so the assignment is ordered
                // against release and Compose reads.
                CoroutineScope(Dispatchers.Main).launch {
                    // Released before the player was ready: free the native objects instead.
                    if (released) {
                        // Neither object was ever assigned to the fields, so release could not
                        // free them; they are freed here instead.
                        CoroutineScope(Dispatchers.IO).launch {
                            runCatching { player.release() }
                            runCatching { factory.release() }
                        }
                        return@launch
                    }
                    mediaPlayerFactory = factory
                    mediaPlayer = player
                    setupMediaPlayerEvents(player)
                    // Covers the case where setMediaItem and surface readiness both happened
                    // before VLC finished starting.
                    startPendingMediaIfReady()
                }
            } catch (e: LinkageError) {
                // VLC library failed to load (e.g. missing native lib)
                lastFailure = PlaybackFailure.UNKNOWN
                playbackState = PlaybackState.IDLE
                println("VLC initialization error: ${e.message.orEmpty().redactSensitiveText()}")
                // These listeners are called directly on the IO thread, not through onUi, and only
                // listeners added by this point receive the error.
                listeners.forEach { it.onPlayerError("The Windows playback engine could not start.", isRecoverable = false) }
            } catch (e: Exception) {
                lastFailure = PlaybackFailure.UNKNOWN
                playbackState = PlaybackState.IDLE
                println("VLC initialization error: ${e.message.orEmpty().redactSensitiveText()}")
                listeners.forEach { it.onPlayerError("The Windows playback engine could not start.", isRecoverable = false) }
            }
        }
    }

    private fun setupMediaPlayerEvents(player: EmbeddedMediaPlayer) {
        player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                println("DorbeZaPlayer: VLC playback started")
                onUi {
                    // Remember the first active track so selectAudio(null) can return to it.
                    if (defaultAudioTrackId == null) {
                        // A track id below 0 means no active track and is stored as null, so the
                        // next playing event tries again.
                        defaultAudioTrackId = mediaPlayer.audio().track().takeIf { it >= 0 }
                    }
                    // The subtitle list is sent again each time playback starts, when VLC has the
                    // media's tracks.
                    notifyTrackState(mediaPlayer)
                    isPlaying = true
                    playbackState = PlaybackState.READY
                    listeners.forEach {
                        it.onIsPlayingChanged(true)
                        it.onPlaybackStateChanged(PlaybackState.READY)
                    }
                }
            }

            // newCount is ignored; the size is read from the player, and -1 means unknown.
            override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) {
                onUi {
                    val size = mediaPlayer.video().videoDimension()
                    listeners.forEach {
                        // Frame rate and audio channel count are always reported as -1.
                        it.onFormatChanged(size?.width ?: -1, size?.height ?: -1, -1f, -1)
                    }
                }
            }

            override fun paused(mediaPlayer: MediaPlayer) {
                onUi {
                    isPlaying = false
                    listeners.forEach { it.onIsPlayingChanged(false) }
                }
            }

            override fun stopped(mediaPlayer: MediaPlayer) {
                onUi {
                    isPlaying = false
                    listeners.forEach { it.onIsPlayingChanged(false) }
                    // LibVLC follows the end of a media with a stop: ENDED stays, for the screen's
                    // next-episode and finished-progress checks.
                    if (playbackState == PlaybackState.ENDED) return@onUi
                    playbackState = PlaybackState.IDLE
                    listeners.forEach { it.onPlaybackStateChanged(PlaybackState.IDLE) }
                }
            }

            // ENDED set here survives the stop event that follows, because of the check in
            // stopped.
            override fun finished(mediaPlayer: MediaPlayer) {
                onUi {
                    isPlaying = false
                    playbackState = PlaybackState.ENDED
                    listeners.forEach {
                        it.onIsPlayingChanged(false)
                        it.onPlaybackStateChanged(PlaybackState.ENDED)
                    }
                }
            }

            override fun error(mediaPlayer: MediaPlayer) {
                println("DorbeZaPlayer: VLC reported a playback error")
                onUi {
                    lastFailure = PlaybackFailure.UNKNOWN
                    // The error is reported before the state falls back to IDLE, and is always
                    // marked not recoverable.
                    listeners.forEach { it.onPlayerError(PlaybackFailure.UNKNOWN.message, isRecoverable = false) }
                    isPlaying = false
                    playbackState = PlaybackState.IDLE
                    listeners.forEach {
                        it.onIsPlayingChanged(false)
                        it.onPlaybackStateChanged(PlaybackState.IDLE)
                    }
                }
            }

            override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
                onUi {
                    // newCache is a percentage: 45.0 gives BUFFERING, while 100.0 gives READY only
                    // if playing, so buffering that finishes while paused leaves BUFFERING until
                    // the next playing event.
                    if (newCache < 100f) {
                        playbackState = PlaybackState.BUFFERING
                        listeners.forEach { it.onPlaybackStateChanged(PlaybackState.BUFFERING) }
                    } else if (isPlaying) {
                        playbackState = PlaybackState.READY
                        listeners.forEach { it.onPlaybackStateChanged(PlaybackState.READY) }
                    }
                }
            }
        })
    }

    /**
     * If the player or surface is not ready, the request is recorded so the pending media later
     * starts with play rather than prepare; if both are ready but no media was set, nothing
     * happens.
     */
    override fun play() {
        val player = mediaPlayer
        if (player == null || !videoSurfaceReady) {
            pendingPlayWhenReady = true
            return
        }
        if (currentUrl != null) {
            mediaPlayer!!.controls().play()
        }
    }

    override fun pause() {
        mediaPlayer?.controls()?.pause()
    }

    override fun stop() {
        mediaPlayer?.controls()?.stop()
    }

    override fun seekTo(positionMs: Long) {
        mediaPlayer?.controls()?.setTime(positionMs)
    }

    override fun selectSubtitle(track: SubtitleTrack?) {
        val player = mediaPlayer ?: return
        // A null track sends -1, which tells VLC to turn subtitles off; the listeners are then
        // told the new selection on the caller's thread.
        player.subpictures().setTrack(track?.trackIndex ?: -1)
        notifyTrackState(player)
    }

    override fun audioTracks(): List<AudioTrack> {
        val audio = mediaPlayer?.audio() ?: return emptyList()
        val active = audio.track()
        // Entries with a negative id are dropped, and blank names are numbered after filtering:
        // ids -1, 1 and 3 with blank names give "Audio 1" for id 1 and "Audio 2" for id 3.
        return audio.trackDescriptions()
            .filter { it.id() >= 0 }
            .mapIndexed { index, track ->
                AudioTrack(0, track.id(), track.description().ifBlank { "Audio ${index + 1}" }, track.id() == active)
            }
    }

    override fun selectAudio(track: AudioTrack?) {
        val audio = mediaPlayer?.audio() ?: return
        // The fallbacks are the requested track's id, then the remembered default, then the first
        // listed id that is 0 or more; if none exists, the call changes nothing.
        val requested = track?.trackIndex ?: defaultAudioTrackId
            ?: audio.trackDescriptions().firstOrNull { it.id() >= 0 }?.id() ?: return
        audio.setTrack(requested)
    }

    override fun setVolume(volume: Float) {
        // Maps 0..1 to VLC's 0..100 with truncation: 0.57 gives 57, 0.999 gives 99, 1.5 is clamped
        // to 100.
        mediaPlayer?.audio()?.setVolume((volume.coerceIn(0f, 1f) * 100).toInt())
    }

    private fun notifyTrackState(player: MediaPlayer) {
        val subpictures = player.subpictures()
        val active = subpictures.track()
        // Each track's id is its VLC id with a "vlc:" prefix; the selection passed on is null when
        // no listed track is active.
        val tracks = subpictures.trackDescriptions()
            .filter { it.id() >= 0 }
            .mapIndexed { index, track ->
                SubtitleTrack(
                    id = "vlc:${track.id()}",
                    name = track.description().ifBlank { "Subtitle ${index + 1}" },
                    isSelected = track.id() == active,
                    trackIndex = track.id(),
                )
            }
        listeners.forEach {
            it.onSubtitleTracksChanged(tracks)
            it.onSubtitleSelectionChanged(tracks.firstOrNull { track -> track.isSelected }?.id)
        }
    }

    override fun setMediaItem(url: String, userAgent: String) {
        // Failure and default-track memory are reset per media, and BUFFERING is announced before
        // VLC is involved at all.
        lastFailure = null
        defaultAudioTrackId = null
        currentUrl = url
        playWhenReady = true
        playbackState = PlaybackState.BUFFERING
        listeners.forEach { it.onPlaybackStateChanged(PlaybackState.BUFFERING) }
        println("DorbeZaPlayer: set VLC media source ${redactMediaUrl(url)}")

        // Store the source and start playing as soon as the VLC player and surface are ready.
        pendingUrl = url
        pendingUserAgent = userAgent
        pendingPlayWhenReady = true
        // If VLC or the surface is not ready, the source stays pending, and a later call
        // overwrites it, so only the newest URL plays.
        startPendingMediaIfReady()
    }

    /**
     * Marks the video surface as ready for VLC rendering and starts any pending media.
     */
    fun onVideoSurfaceReady() {
        // Set once and not reset here; later media requests start right away.
        videoSurfaceReady = true
        startPendingMediaIfReady()
    }

    private fun startPendingMediaIfReady() {
        val player = mediaPlayer ?: return
        if (!videoSurfaceReady) return
        val url = pendingUrl ?: return
        val userAgent = pendingUserAgent.orEmpty()
        // The pending fields are cleared before starting, so a repeated call does not start the
        // same media twice.
        pendingUrl = null
        pendingUserAgent = null

        val playback = resolveDesktopMediaPlayback(url)
        val options = mutableListOf<String>()
        // The resolver may replace the URL and supply its own options; the decoder and user-agent
        // options are added after them.
        options += playback.options
        // The decoder reads this per media; given to the factory, it did not reach it.
        if (!hardwareDecoding) options += ":avcodec-hw=none"
        if (userAgent.isNotBlank()) {
            options += ":http-user-agent=$userAgent"
        }

        // The previous media is stopped first, and a failed stop does not block the new request.
        runCatching { player.controls().stop() }
        val accepted = if (pendingPlayWhenReady) {
            player.media().play(playback.url, *options.toTypedArray())
        } else {
            player.media().prepare(playback.url, *options.toTypedArray())
        }
        // accepted is only logged; failures after this show up as VLC error events.
        println("DorbeZaPlayer: VLC media request accepted=$accepted")

        // Cleared after use, so a later start prepares unless play() or setMediaItem asks again.
        pendingPlayWhenReady = false
    }

    override fun release() {
        // Set first, so a VLC init still in progress frees its own objects instead of publishing
        // them.
        released = true
        val player = mediaPlayer
        val factory = mediaPlayerFactory
        val surface = activeVideoSurface

        // Stop playback before dropping the references.
        try {
            player?.controls()?.stop()
        } catch (e: Exception) {
            println("VLC stop error: ${e.message.orEmpty().redactSensitiveText()}")
        }

        // With the fields cleared, the getters return their defaults and the control methods do
        // nothing.
        mediaPlayer = null
        mediaPlayerFactory = null
        activeVideoSurface = null

        // Release native resources on the IO dispatcher, off the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            try { player?.release() } catch (e: Exception) {
                println("VLC release error: ${e.message.orEmpty().redactSensitiveText()}")
            }
            try { factory?.release() } catch (e: Exception) {
                println("VLC factory release error: ${e.message.orEmpty().redactSensitiveText()}")
            }
            surface?.hashCode() // keep reference until coroutine completes
        }

        // Clearing listeners and cancelling uiScope stops any VLC event still in flight from
        // reaching callers.
        listeners.clear()
        uiScope.cancel()
    }

    override fun addListener(listener: DorbeZaPlayer.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: DorbeZaPlayer.Listener) {
        listeners.remove(listener)
    }
}

@Composable
fun rememberDorbeZaPlayer(hardwareDecoding: Boolean): DorbeZaPlayer {
    // remember has no key, so a later change to hardwareDecoding keeps the first instance.
    val player = remember { DesktopDorbeZaPlayer(hardwareDecoding) }
    // Keyed on the player, so release runs exactly when this instance leaves the composition.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }
    return player
}

@Composable
fun VideoPlayerView(
    player: DorbeZaPlayer,
    modifier: Modifier,
    cropToFill: Boolean
) {
    // Only the VLC player is drawn here; any other implementation renders nothing.
    if (player is DesktopDorbeZaPlayer) {
        VlcjVideoPlayer(player, modifier)
    }
}

// Points JNA at the VLC libraries bundled in the app resources; DORBEZA_VLC_LOG enables VLC file logging.
private fun bundledVlcOptions(): List<String> {
    // Without the Compose resources directory, no options are added and JNA uses its default
    // library search.
    val resourcesDir = System.getProperty("compose.application.resources.dir")
        ?.takeIf { it.isNotBlank() }
        ?: return emptyList()
    val vlcDirectory = File(resourcesDir, "vlc")
    // The bundled directory is used only when it contains libvlc.dll.
    if (!File(vlcDirectory, "libvlc.dll").isFile) return emptyList()

    // Both the libvlc and libvlccore names get the bundled path, since VLCJ loads each one.
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcDirectory.absolutePath)
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), vlcDirectory.absolutePath)

    val vlcLogPath = System.getenv("DORBEZA_VLC_LOG")?.takeIf { it.isNotBlank() }
    return if (vlcLogPath != null) {
        // Verbose level 2 with file logging to the path given in the environment variable.
        listOf("--verbose=2", "--file-logging", "--logfile=$vlcLogPath")
    } else {
        emptyList()
    }
}
