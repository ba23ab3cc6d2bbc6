/*
 * Checks the pure rules behind the player screen, each called directly with fixed inputs and no
 * player. Failure classification, the reconnect budget and the retry delays are pinned first. Then
 * come the quality label and the next-episode countdown with its session. The countdown session's
 * cancel and beginTransition results change what later calls allow. Series episode ordering comes
 * last.
 */
package com.dorbeza.player.ui.player

import com.dorbeza.player.data.repository.SeriesEpisode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the player screen rests on: failures and reconnects, the quality label, next episodes. */
class PlayerRulesTest {
    @Test
    fun failuresAreClassifiedInRuleOrderAndGetTheirReconnectBudget() {
        // A local source wins over any HTTP status.
        assertEquals(PlaybackFailure.LOCAL_SOURCE, classifyPlaybackFailure(httpStatus = 401, localSource = true))
        // The HTTP status is checked before the unsupported flag, so each listed status keeps its
        // own class even though every call sets unsupported.
        assertEquals(
            listOf(PlaybackFailure.REJECTED, PlaybackFailure.BUSY, PlaybackFailure.UNAVAILABLE, PlaybackFailure.UNAVAILABLE,
                PlaybackFailure.TRANSIENT, PlaybackFailure.TRANSIENT, PlaybackFailure.TRANSIENT, PlaybackFailure.UNKNOWN),
            listOf(401, 403, 404, 410, 408, 429, 503, 400).map { classifyPlaybackFailure(httpStatus = it, unsupported = true) },
        )
        // Unsupported outranks a network failure.
        assertEquals(PlaybackFailure.UNSUPPORTED, classifyPlaybackFailure(unsupported = true, networkFailure = true))
        assertEquals(PlaybackFailure.NETWORK, classifyPlaybackFailure(networkFailure = true))
        assertEquals(PlaybackFailure.UNKNOWN, classifyPlaybackFailure())

        // A rejected stream gets one attempt, while no known failure gets six.
        assertEquals(1, playbackRecoveryLimit(PlaybackFailure.REJECTED))
        assertEquals(6, playbackRecoveryLimit(null))
        // Attempts 0 and 1 wait 750 ms and attempt 2 waits 1,500 ms. Attempts 4 and 9 both wait
        // 3,000 ms.
        assertEquals(listOf(750L, 750L, 1_500L, 3_000L, 3_000L), listOf(0, 1, 2, 4, 9).map(::playbackRetryDelayMillis))
    }

    @Test
    fun qualityLabelFollowsTheLargerSideOfTheFrame() {
        assertNull(streamQualityLabel(-1, -1))
        // A zero side gives no label, as a negative size does.
        assertNull(streamQualityLabel(1920, 0))
        // 1920x800 and 1440x1080 are both FHD, since the larger side decides and not the height.
        assertEquals(
            listOf("SD", "HD", "FHD", "FHD", "4K"),
            listOf(320 to 180, 1280 to 720, 1920 to 800, 1440 to 1080, 3840 to 1600).map { (w, h) -> streamQualityLabel(w, h) },
        )
    }

    @Test
    fun nextEpisodePromptCountsDownInTheLastMinuteUnlessCancelled() {
        val session = NextEpisodeAutoplaySession()
        val duration = 600_000L
        // 61 s before the end the prompt is still hidden. Without a next episode it stays hidden
        // even at 10 s left.
        assertFalse(nextEpisodeAutoplayState(duration - 61_000, duration, true, session).promptVisible)
        assertFalse(nextEpisodeAutoplayState(duration - 10_000, duration, false, session).promptVisible)

        // 45 s left shows the prompt without a countdown.
        val prompt = nextEpisodeAutoplayState(duration - 45_000, duration, true, session)
        assertTrue(prompt.promptVisible && !prompt.countdownActive)
        val countdown = nextEpisodeAutoplayState(duration - 12_000, duration, true, session)
        assertTrue(countdown.promptVisible && countdown.countdownActive)
        // At 12 s left, progress reads 0.6.
        assertEquals(0.6f, countdown.progress, 0.001f)
        assertEquals(12, countdown.secondsRemaining)
        // 12.5 s left rounds up to 13 seconds.
        assertEquals(13, nextEpisodeAutoplayState(duration - 12_500, duration, true, session).secondsRemaining)
        val full = nextEpisodeAutoplayState(duration, duration, true, session)

        assertTrue(session.canTransition(full, playbackEnded = false, activelyPlaying = true))
        // A countdown short of the end is not enough while still playing. An ended playback allows
        // it from the plain prompt.
        assertFalse(session.canTransition(countdown, playbackEnded = false, activelyPlaying = true))
        assertTrue(session.canTransition(prompt, playbackEnded = true, activelyPlaying = false))
        // A cancelled session, or one already transitioning, refuses every further transition.
        assertFalse(session.cancel().canTransition(full, playbackEnded = true, activelyPlaying = true))
        assertFalse(session.beginTransition().canTransition(full, playbackEnded = true, activelyPlaying = true))
        assertFalse(nextEpisodeAutoplayState(duration - 10_000, duration, true, session.cancel()).promptVisible)
    }

    @Test
    fun nextEpisodeFollowsSeasonAndEpisodeOrder() {
        val s1e2 = SeriesEpisode("1", 2, "Two", "u/12")
        val s1e1 = SeriesEpisode("1", 1, "One", "u/11")
        val s2e1 = SeriesEpisode("2", 1, "Next season", "u/21")
        val special = SeriesEpisode("Specials", 1, "Special", "u/s1")
        val noMedia = SeriesEpisode("1", 3, "Missing", "")
        // The list is shuffled and holds an episode with no stream URL, which is skipped.
        val episodes = listOf(special, s2e1, noMedia, s1e2, s1e1)

        assertEquals(s1e2, nextSeriesEpisode(episodes, s1e1))
        assertEquals(s2e1, nextSeriesEpisode(episodes, s1e2))
        // The non-numeric "Specials" season sorts after numbered seasons.
        assertEquals(special, nextSeriesEpisode(episodes, s2e1))
        assertNull(nextSeriesEpisode(episodes, special))
        // A current episode whose URL changed is found by season and number.
        assertEquals(s1e2, nextSeriesEpisode(episodes, s1e1.copy(streamUrl = "")))
        // With no current episode there is no next one.
        assertNull(nextSeriesEpisode(episodes, null))
    }
}
