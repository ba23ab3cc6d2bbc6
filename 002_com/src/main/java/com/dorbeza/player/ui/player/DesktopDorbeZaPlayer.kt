/*
 * Wraps a VLC embedded media player behind the DorbeZaPlayer interface and exposes it to Compose
 * Desktop. The native factory and player are built once on a background thread and published on
 * the main dispatcher. A play request waits in pending fields until both the player exists and the
 * video surface has reported ready. VLC events are turned into playback-state and track callbacks
 * on the main dispatcher. release() tears everything down, and the composable entry points create
 * the player and hand it to the VLC video view.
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

class DesktopDorbeZaPlayer : DorbeZaPlayer {
    /**
     * Copy-on-write list, so a listener can add or remove itself during a callback without
     * breaking the forEach loops below.
     */
    private val listeners = CopyOnWriteArrayList<DorbeZaPlayer.Listener>()
    /**
     * Every onUi block runs here, so event callbacks reach listeners on the main thread;
     * SupervisorJob keeps one failing block from cancelling later ones.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    // Initialized ONCE — never recreated between streams
    var mediaPlayerFactory by mutableStateOf<MediaPlayerFactory?>(null)
    /**
     * Held as Compose state so composables reading it recompose once the background init assigns
     * it; it stays null if init fails or after release.
     */
    var mediaPlayer by mutableStateOf<EmbeddedMediaPlayer?>(null)
        
    /**
     * Handoff slots that setMediaItem fills and startPendingMediaIfReady drains; a later
     * setMediaItem before the drain overwrites the earlier URL.
     */
    private var pendingUrl: String? = null
    private var pendingUserAgent: String? = null
    private var pendingPlayWhenReady = false

    private var isPlaying = false
    /**
     * VLC id of the audio track active on the first playing event after each setMediaItem;
     * selectAudio(null) falls back to it.
     */
    private var defaultAudioTrackId: Int? = null
    
    override var playWhenReady = false
    override var playbackState = PlaybackState.IDLE
        private set
    override var currentUrl: String? = null
        private set
    override var lastFailure: PlaybackFailure? = null
        private set
    var activeVideoSurface: Any? = null
    
    /**
     * Volatile because the surface flag may be set from a different thread than the one that reads
     * it in play() and startPendingMediaIfReady.
     */
    @Volatile
    private var videoSurfaceReady = false

    init {
        // Initialize once on background thread
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception is only printed, so mediaPlayer stays null and play requests stay
            // pending with no error reported to listeners.
            try {
                System.setProperty("jna.nosys", "true")
                
                // Initialize factory once
                val factory = MediaPlayerFactory(
                    "--no-drop-late-frames",
                    "--no-xlib",
                    "--network-caching=5000",
                    "--input-fast-seek",
                    "--no-disable-screensaver",
                    "--file-caching=3000",
                    "--live-caching=5000",
                    "--clock-synchro=0",
                    "--clock-jitter=5000",
                    "--avcodec-threads=6",
                    "--sout-mux-caching=5000",
                    "--ipv4-timeout=8000",
                    "--ipv6=0",
                )
                
                // Event listeners are attached before the player is published, so no VLC event
                // from it can go unhandled.
                val player = factory.mediaPlayers().newEmbeddedMediaPlayer()
                
                // Setup permanent event listeners
                setupMediaPlayerEvents(player)
                
                // Fields are assigned on the main dispatcher, and a source queued by an earlier
                // setMediaItem is started right away if the surface is already ready.
                onUi {
                    mediaPlayerFactory = factory
                    mediaPlayer = player
                    startPendingMediaIfReady()
                }
            } catch (
                error: Exception,
            ) {
                println("DesktopDorbeZaPlayer Desktop init failed: ${redactSensitiveText(error.message.orEmpty())}")
            }
        }
    }

    /**
     * Posts work to the main-dispatcher scope; after release cancels that scope, posted blocks no
     * longer run.
     */
    private fun onUi(block: () -> Unit) {
        uiScope.launch { block() }
    }

    private fun setupMediaPlayerEvents(player: EmbeddedMediaPlayer) {
        player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                println("DorbeZaPlayer: VLC playback started")
                // VLC calls these methods on its own thread, so each handler moves its state
                // changes into onUi.
                onUi {
                    // Remember the first active track so selectAudio(null) can return to it.
                    if (defaultAudioTrackId == null) {
                        val active = mediaPlayer.audio().track()
                        // A negative track() result such as -1 leaves the default null, so the
                        // next playing event tries again.
                        defaultAudioTrackId = active.takeIf { value -> value >= 0 }
                    }
                    notifyTrackState(mediaPlayer)
                    isPlaying = true
                    playbackState = PlaybackState.READY
                    listeners.forEach { listener ->
                        listener.onIsPlayingChanged(true)
                        listener.onPlaybackStateChanged(PlaybackState.READY)
                    }
                }
            }

            override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) {
                onUi {
                    // No size, frame rate or channel data is read here; listeners always get -1
                    // for every field.
                    listeners.forEach { listener -> listener.onFormatChanged(-1, -1, -1f, -1) }
                }
            }

            override fun paused(mediaPlayer: MediaPlayer) {
                onUi {
                    isPlaying = false
                    listeners.forEach { listener -> listener.onIsPlayingChanged(false) }
                }
            }

            override fun stopped(mediaPlayer: MediaPlayer) {
                onUi {
                    isPlaying = false
                    playbackState = PlaybackState.IDLE
                    listeners.forEach { listener ->
                        listener.onIsPlayingChanged(false)
                        listener.onPlaybackStateChanged(PlaybackState.IDLE)
                    }
                }
            }

            override fun finished(mediaPlayer: MediaPlayer) {
                onUi {
                    isPlaying = false
                    playbackState = PlaybackState.ENDED
                    listeners.forEach { listener ->
                        listener.onIsPlayingChanged(false)
                        listener.onPlaybackStateChanged(PlaybackState.ENDED)
                    }
                }
            }

            // Listeners first get the error with a false second argument, then the same IDLE
            // transition that stopped() sends.
            override fun error(mediaPlayer: MediaPlayer) {
                println("DorbeZaPlayer: VLC reported a playback error")
                onUi {
                    lastFailure = PlaybackFailure.UNKNOWN
                    listeners.forEach { listener ->
                        listener.onPlayerError(PlaybackFailure.UNKNOWN.message, false)
                    }
                    // Also transition state to IDLE on error
                    isPlaying = false
                    playbackState = PlaybackState.IDLE
                    listeners.forEach { listener ->
                        listener.onIsPlayingChanged(false)
                        listener.onPlaybackStateChanged(PlaybackState.IDLE)
                    }
                }
            }

            override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
                onUi {
                    // The cache figure is a percentage: 42.5 reports BUFFERING, while 100 reports
                    // READY only when the player is playing, leaving the state unchanged while
                    // paused.
                    if (newCache < 100f) {
                        playbackState = PlaybackState.BUFFERING
                        listeners.forEach { listener ->
                            listener.onPlaybackStateChanged(PlaybackState.BUFFERING)
                        }
                    } else if (isPlaying()) {
                        playbackState = PlaybackState.READY
                        listeners.forEach { listener -> listener.onPlaybackStateChanged(PlaybackState.READY) }
                    }
                }
            }
        })
    }

    override fun isPlaying() = isPlaying

    /**
     * Time and length are VLC milliseconds; 0 is returned while no player exists.
     */
    override fun getCurrentPosition(): Long = mediaPlayer?.status()?.time() ?: 0L

    override fun getDuration(): Long = mediaPlayer?.status()?.length() ?: 0L

    /**
     * These getters always return -1, matching the -1 values sent by the videoOutput handler.
     */
    override fun getVideoWidth(): Int = -1

    override fun getVideoHeight(): Int = -1

    override fun getVideoFps(): Float = -1f

    override fun getAudioChannels(): Int = -1

    /**
     * Before the player and surface are ready this only records intent; afterwards it resumes VLC
     * only once a URL has been set.
     */
    override fun play() {
        if (mediaPlayer == null || !videoSurfaceReady) {
            pendingPlayWhenReady = true
        } else {
            if (currentUrl != null) {
                mediaPlayer?.controls()?.play()
            }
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
        // A null track becomes -1, the id passed to VLC to turn subtitles off, and listeners are
        // then told the new selection.
        player.subpictures().setTrack(track?.trackIndex ?: -1)
        notifyTrackState(player)
    }

    override fun audioTracks(): List<AudioTrack> {
        val audio = mediaPlayer?.audio() ?: return emptyList()
        val active = audio.track()
        // Entries with negative ids are dropped before numbering, so for ids [-1, 1, 2] where id 1
        // has a blank description, id 1 is labelled "Audio 1".
        return audio.trackDescriptions()
            .filter { track -> track.id() >= 0 }
            .mapIndexed { index, track ->
                AudioTrack(
                    0,
                    track.id(),
                    track.description().ifBlank { "Audio ${index + 1}" },
                    track.id() == active,
                )
            }
    }

    override fun selectAudio(track: AudioTrack?) {
        val audio = mediaPlayer?.audio() ?: return
        // Fallback order: the given track, then the remembered default, then the first
        // non-negative VLC id; with none of these the call does nothing.
        val requested = track?.trackIndex ?: defaultAudioTrackId ?: audio.trackDescriptions()
            .firstOrNull { trackDescription -> trackDescription.id() >= 0 }
            ?.id() ?: return
        audio.setTrack(requested)
    }

    override fun setVolume(volume: Float) {
        // Maps 0..1 onto VLC's 0..100 scale: 0.5 becomes 50, 1.7 is clamped to 100 and -0.2 to 0.
        mediaPlayer?.audio()?.setVolume((volume.coerceIn(0f, 1f) * 100).toInt())
    }

    /**
     * Builds the subtitle list from VLC descriptions with ids like "vlc:3"; the selection sent to
     * listeners is null when the active id matches no listed track.
     */
    private fun notifyTrackState(player: MediaPlayer) {
        val subpictures = player.subpictures()
        val active = subpictures.track()
        val tracks = subpictures.trackDescriptions()
            .filter { track -> track.id() >= 0 }
            .mapIndexed { index, track ->
                SubtitleTrack(
                    id = "vlc:${track.id()}",
                    label = track.description().ifBlank { "Subtitle ${index + 1}" },
                    isSelected = track.id() == active,
                    trackIndex = track.id(),
                )
            }
        listeners.forEach { listener ->
            listener.onSubtitleTracksChanged(tracks)
            listener.onSubtitleSelectionChanged(tracks.firstOrNull { track -> track.isSelected }?.id)
        }
    }

    /**
     * State is reset and listeners are notified on the calling thread, unlike VLC-driven updates,
     * which go through onUi.
     */
    override fun setMediaItem(url: String, userAgent: String) {
        defaultAudioTrackId = null
        lastFailure = null
        currentUrl = url
        playWhenReady = true
        
        // Report buffering until VLC starts playing the new source
        playbackState = PlaybackState.BUFFERING
        listeners.forEach { listener -> listener.onPlaybackStateChanged(PlaybackState.BUFFERING) }

        // If the player isn't ready yet, store so we can start it later
        println("DorbeZaPlayer: set VLC media source ${redactMediaUrl(url)}")
        // Clearing the default audio id above means the next playing event records the new
        // source's default track.
        pendingUrl = url
        pendingUserAgent = userAgent
        pendingPlayWhenReady = true
        startPendingMediaIfReady()
    }

    /**
     * Called once the video surface can take output; it may start a source that was queued before
     * the surface existed.
     */
    fun onVideoSurfaceReady() {
        videoSurfaceReady = true
        startPendingMediaIfReady()
    }

    /**
     * Runs only when the player exists, the surface is ready and a URL is waiting; the pending
     * slots are cleared before playback, so each URL starts at most once.
     */
    private fun startPendingMediaIfReady() {
        val player = mediaPlayer ?: return
        if (!videoSurfaceReady) return
        val pUrl = pendingUrl ?: return
        val url = pUrl
        val userAgent = pendingUserAgent.orEmpty()
        pendingUrl = null
        pendingUserAgent = null
        // The resolved playback can swap the URL and supply VLC media options; the user agent is
        // appended as one more per-media option.
        val playback = resolveDesktopMediaPlayback(url)
        
        val options = playback.options.toMutableList()
        if (userAgent.isNotBlank()) options.add(":http-user-agent=$userAgent")

        // Stop any current media first; failures are ignored
        runCatching { player.controls().stop() }

        // The pending-play flag chooses between starting playback now and only preparing the
        // media, then it is cleared for the next request.
        val accepted = if (pendingPlayWhenReady) {
            player.media().play(playback.url, *options.toTypedArray())
        } else {
            player.media().prepare(playback.url, *options.toTypedArray())
        }
        println("DorbeZaPlayer: VLC media request accepted=$accepted")
        pendingPlayWhenReady = false
    }

    /**
     * Stops VLC on the calling thread, then clears the fields so every later call returns early on
     * its null check.
     */
    override fun release() {
        val player = mediaPlayer
        val factory = mediaPlayerFactory
        val surface = activeVideoSurface
        
        try {
            player?.controls()?.stop()
        } catch (e: Exception) {
            println("VLC stop error: ${redactSensitiveText(e.message.orEmpty())}")
        }
        
        this.mediaPlayer = null
        this.mediaPlayerFactory = null
        activeVideoSurface = null
        
        // Release VLC objects on a background thread
        CoroutineScope(Dispatchers.IO).launch {
            // The native player is released before its factory, and each step is wrapped so one
            // failure does not skip the rest.
            runCatching { player?.release() }
            runCatching { factory?.release() }
            runCatching { (surface as? AutoCloseable)?.close() }
        }
        
        listeners.clear()
        // Cancelling the scope drops queued onUi blocks, so VLC events arriving after release
        // never reach listeners.
        uiScope.cancel()
    }

    override fun addListener(listener: DorbeZaPlayer.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: DorbeZaPlayer.Listener) {
        listeners.remove(listener)
    }
}

// Registers the bundled VLC libraries with JNA and returns extra VLC options (file logging when requested).
internal fun bundledVlcOptions(): List<String> {
    // Needs the resources directory system property; with no directory, or no libvlc.dll inside
    // its vlc folder, no search path is added and no options are returned.
    val resourcesDir = System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() } ?: return emptyList()
    val vlcDir = File(resourcesDir, "vlc")
    if (!File(vlcDir, "libvlc.dll").isFile) return emptyList()
    // Search paths only affect libraries JNA has not loaded yet, so this has to run before the
    // first VLC factory is created.
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcDir.absolutePath)
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), vlcDir.absolutePath)
    // The environment value is used as the log file path; for example a value of vlc.log yields
    // --verbose=2, --file-logging and --logfile=vlc.log.
    return System.getenv("DORBEZA_VLC_LOG")?.takeIf { it.isNotBlank() }?.let { logFile ->
        listOf("--verbose=2", "--file-logging", "--logfile=$logFile")
    }.orEmpty()
}

@Composable
actual fun rememberDorbeZaPlayer(hardwareDecoding: Boolean): DorbeZaPlayer {
    // One player instance lives as long as this composition; the hardwareDecoding argument is not
    // read here.
    val player = remember { DesktopDorbeZaPlayer() }
    // Keyed on the player, so disposeLoadingSession runs when the composable leaves the
    // composition.
    DisposableEffect(player) { onDispose { player.disposeLoadingSession() } }
    return player
}

@Composable
actual fun VideoPlayerView(
    player: DorbeZaPlayer,
    modifier: Modifier,
    cropToFill: Boolean,
    stableFullscreenSurface: Boolean,
) {
    // Only the desktop player type is rendered; any other DorbeZaPlayer passed here produces no
    // view.
    when (player) {
        is DesktopDorbeZaPlayer -> VlcjVideoPlayer(player, modifier)
    }
}
