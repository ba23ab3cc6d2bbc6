/*
 * Defines what a video player exposes to the UI: playback state and video metrics, control calls,
 * and a listener for change events. Many members have no-op defaults, so an implementation only
 * has to supply the core playback members.
 */
package com.dorbeza.player.ui.player

interface DorbeZaPlayer {
    // Playback state
    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long
    var playWhenReady: Boolean
    val playbackState: PlaybackState
    val currentUrl: String?
    val lastFailure: PlaybackFailure? get() = null

    // Video metrics
    val videoWidth: Int
    val videoHeight: Int
    val videoFps: Float
    val audioChannels: Int

    // Recovery
    fun attachRecoveryController() = Unit
    fun detachRecoveryController() = Unit

    // Playback control
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun selectSubtitle(track: SubtitleTrack?)
    /**
     * userAgent has no default, so every caller must pass one along with the URL.
     */
    fun setMediaItem(url: String, userAgent: String)

    // Subtitles
    fun searchExternalSubtitles(title: String, isEpisode: Boolean) = Unit
    fun setSubtitleTextSize(sizeDp: Float) = Unit

    // Lifecycle / resource management
    fun release()

    // Audio control
    fun setVolume(volume: Float) = Unit
    /**
     * Maps the flag onto setVolume, with true giving 1f and false giving 0f. Because setVolume
     * defaults to a no-op, audio is muted only if an implementation overrides it.
     */
    fun setAudioEnabled(enabled: Boolean) = setVolume(if (enabled) 1f else 0f)
    fun disableAudioFocus() = Unit

    // Listener management
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs. It
     * must be registered through addListener.
     */
    interface Listener {
        fun onPlaybackStateChanged(state: PlaybackState) = Unit
        fun onIsPlayingChanged(isPlaying: Boolean) = Unit
        fun onPlayerError(message: String, isRecoverable: Boolean) = Unit
        fun onFirstVideoFrameRendered() = Unit
        // Delivers in one call the four values the videoWidth, videoHeight, videoFps and
        // audioChannels properties expose.
        fun onFormatChanged(width: Int, height: Int, fps: Float, audioChannels: Int) = Unit
        fun onSubtitleTracksChanged(tracks: List<SubtitleTrack>) = Unit
        fun onSubtitleSelectionChanged(trackId: String?) = Unit
        fun onSubtitleSearchStateChanged(searching: Boolean) = Unit
        fun onSubtitleStatusChanged(message: String?) = Unit
    }
}
