/*
 * Decides when to offer and auto-start the next episode. nextEpisodeAutoplayState turns the
 * playback position into prompt and countdown values, gated by the session's flags, and
 * nextSeriesEpisode picks the episode that follows the current one in season and episode order.
 */
package com.dorbeza.player.ui.player

import com.dorbeza.player.data.repository.SeriesEpisode
import kotlin.math.ceil

internal data class NextEpisodeAutoplayState(
    val promptVisible: Boolean = false,
    val countdownActive: Boolean = false,
    val progress: Float = 0f,
    val secondsRemaining: Int = 30
)

internal const val NEXT_EPISODE_PROMPT_WINDOW_MS = 60_000L
internal const val NEXT_EPISODE_AUTOPLAY_WINDOW_MS = 30_000L

internal fun nextEpisodeAutoplayState(
    positionMs: Long,
    durationMs: Long,
    hasNextEpisode: Boolean,
    session: NextEpisodeAutoplaySession
): NextEpisodeAutoplayState {
    // A missing next episode, a cancelled or already started transition, or an unknown duration
    // gives the hidden default state.
    if (!hasNextEpisode || session.cancelled || session.transitionStarted || durationMs <= 0L) {
        return NextEpisodeAutoplayState()
    }

    // A negative position counts as zero, and a position past the end gives zero remaining.
    val remainingMs = (durationMs - positionMs.coerceAtLeast(0L)).coerceAtLeast(0L)
    if (remainingMs > NEXT_EPISODE_PROMPT_WINDOW_MS) return NextEpisodeAutoplayState()

    // Example: 15,000 ms left gives an active countdown, progress 0.5 and 15 seconds; 45,000 ms
    // left shows the prompt with progress 0 and 30 seconds.
    val countdownActive = remainingMs <= NEXT_EPISODE_AUTOPLAY_WINDOW_MS
    val progress = if (countdownActive) {
        1f - (remainingMs.toFloat() / NEXT_EPISODE_AUTOPLAY_WINDOW_MS.toFloat())
    } else {
        0f
    }.coerceIn(0f, 1f)

    return NextEpisodeAutoplayState(
        promptVisible = true,
        countdownActive = countdownActive,
        progress = progress,
        secondsRemaining = if (countdownActive) {
            ceil(remainingMs / 1_000.0).toInt().coerceIn(0, 30)
        } else {
            30
        }
    )
}

internal fun nextSeriesEpisode(
    episodes: List<SeriesEpisode>,
    current: SeriesEpisode?
): SeriesEpisode? {
    if (current == null) return null

    // Episodes with a blank stream URL are dropped before sorting, so they are never returned. The
    // rest sort by the season key pair, then by episode number.
    val episodesWithMedia = episodes.filter { it.streamUrl.isNotBlank() }
    val sortedEpisodes = episodesWithMedia.sortedWith(
        compareBy(
            { seasonSortKey(it.season).first },
            { seasonSortKey(it.season).second },
            { it.episodeNumber }
        )
    )
    // Match by stream URL first, then fall back to season and episode number.
    val byUrlIndex = sortedEpisodes.indexOfFirst { it.streamUrl == current.streamUrl }
    val sequenceIndex = when {
        byUrlIndex >= 0 -> byUrlIndex
        else -> sortedEpisodes.indexOfFirst {
            it.season == current.season && it.episodeNumber == current.episodeNumber
        }
    }

    if (sequenceIndex < 0) return null
    // Null when the current episode is last in this order or is not found.
    return sortedEpisodes.getOrNull(sequenceIndex + 1)
}

// Numeric seasons sort by number; the rest come after them, ordered by lowercase name.
private fun seasonSortKey(season: String): Pair<Int, String> {
    val numeric = season.trim().toIntOrNull()
    return if (numeric != null) {
        numeric to ""
    } else {
        Int.MAX_VALUE to season.lowercase()
    }
}
