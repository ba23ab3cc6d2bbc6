/*
 * Immutable autoplay flags: cancel and beginTransition return updated copies, and canTransition
 * allows one move to the next episode, when playback ends or a running countdown reaches full
 * progress.
 */
package com.dorbeza.player.ui.player

internal data class NextEpisodeAutoplaySession(
    val cancelled: Boolean = false,
    val transitionStarted: Boolean = false
) {
    fun cancel(): NextEpisodeAutoplaySession = copy(cancelled = true)

    fun beginTransition(): NextEpisodeAutoplaySession = copy(transitionStarted = true)

    fun canTransition(
        state: NextEpisodeAutoplayState,
        playbackEnded: Boolean,
        activelyPlaying: Boolean
    ): Boolean {
        return !cancelled &&
            !transitionStarted &&
            (playbackEnded || (activelyPlaying && state.countdownActive && state.progress >= 1f))
    }
}
