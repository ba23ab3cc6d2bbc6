package com.dorbeza.player.ui.player

/**
 * Common surface over playback engines. Optional capabilities default to no-ops, empty lists or
 * null, so an engine implements only what it supports.
 */
interface DorbeZaPlayer {
    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long
    var playWhenReady: Boolean
    val playbackState: PlaybackState

    /** URL currently loaded into this player, or null if nothing has been loaded. */
    val currentUrl: String?

    /** Most recent playback failure, or null if the engine doesn't report one. */
    val lastFailure: PlaybackFailure? get() = null

    /** Frame dimensions and frame rate of the decoded video. */
    val videoWidth: Int
    val videoHeight: Int
    val videoFps: Float
    /** Channel count of the active audio track. */
    val audioChannels: Int

    /**
     * Both recovery hooks do nothing by default, so callers may invoke them on any engine.
     */
    fun attachRecoveryController() {}

    fun detachRecoveryController() {}

    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)

    fun selectSubtitle(track: SubtitleTrack?)

    /** Audio tracks reported by this player. Empty by default. */
    fun audioTracks(): List<AudioTrack> = emptyList()

    /** Pick a specific audio track. */
    fun selectAudio(track: AudioTrack?) {}

    /** Enable frame-rate matching. */
    fun setFrameRateMatching(enabled: Boolean) {}

    fun setMediaItem(url: String, userAgent: String)

    fun searchExternalSubtitles(title: String, isEpisode: Boolean) {}

    fun setSubtitleTextSize(sizeDp: Float) {}

    fun release()

    /** Set the player's volume directly (0f = mute, 1f = full volume). No-op by default. */
    fun setVolume(volume: Float) {}

    /** Mute or unmute the engine's audio output. Default maps directly onto [setVolume]. */
    fun setAudioEnabled(enabled: Boolean) {
        // Unmuting always sets full volume 1f, not any earlier level, so a volume set through
        // setVolume is not restored. An engine that overrides only setVolume gets muting through
        // this default.
        setVolume(if (enabled) 1f else 0f)
    }

    /** Release this player's audio focus. No-op by default. */
    fun disableAudioFocus() {}

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    interface Listener {
        fun onPlayerError(message: String, isRecoverable: Boolean) {}
        fun onPlaybackStateChanged(state: PlaybackState) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        /** Fired when the first video frame is rendered. */
        fun onFirstVideoFrameRendered() {}
        fun onFormatChanged(width: Int, height: Int, fps: Float, audioChannels: Int) {}
        /** Fired when the available subtitle tracks change. */
        fun onSubtitleTracksChanged(tracks: List<SubtitleTrack>) {}
        /** Fired when the current subtitle selection changes; null when cleared. */
        fun onSubtitleSelectionChanged(trackId: String?) {}
        /** True while an external subtitle search is running. */
        fun onSubtitleSearchStateChanged(searching: Boolean) {}
        /** Subtitle status message; null clears it. */
        fun onSubtitleStatusChanged(message: String?) {}
    }
}
