/*
 * Sorts playback errors into PlaybackFailure categories from an HTTP status or source flags, and
 * sets the retry budget and capped linear backoff for recovery.
 */
package com.dorbeza.player.ui.player

internal const val MAX_LIVE_RECOVERY_ATTEMPTS = 6
internal const val PROVIDER_HANDOVER_DELAY_MILLIS = 150L
internal const val PROVIDER_COOLDOWN_RETRY_MILLIS = 3_000L
internal const val PREVIEW_BUFFER_STALL_TIMEOUT_MILLIS = 4_000L
internal const val STABLE_PLAYBACK_RESET_MILLIS = 10_000L

/**
 * REJECTED gets one attempt; every other value, null included, gets MAX_LIVE_RECOVERY_ATTEMPTS.
 */
internal fun playbackRecoveryLimit(failure: PlaybackFailure?): Int =
    if (failure == PlaybackFailure.REJECTED) 1 else MAX_LIVE_RECOVERY_ATTEMPTS

internal fun classifyPlaybackFailure(
    httpStatus: Int? = null,
    localSource: Boolean = false,
    networkFailure: Boolean = false,
    unsupported: Boolean = false,
): PlaybackFailure =
    when {
        // A local source wins over any status, and any non-null status is decided before the
        // unsupported and network flags.
        localSource -> PlaybackFailure.LOCAL_SOURCE
        httpStatus == 401 -> PlaybackFailure.REJECTED
        httpStatus == 403 -> PlaybackFailure.BUSY
        httpStatus == 404 || httpStatus == 410 -> PlaybackFailure.UNAVAILABLE
        httpStatus == 408 || httpStatus == 429 || (httpStatus != null && httpStatus >= 500) -> PlaybackFailure.TRANSIENT
        httpStatus != null -> PlaybackFailure.UNKNOWN
        unsupported -> PlaybackFailure.UNSUPPORTED
        networkFailure -> PlaybackFailure.NETWORK
        else -> PlaybackFailure.UNKNOWN
    }

/**
 * Attempt 0 or 1 gives 750, 2 gives 1500, 4 or more hits the 3000 cap.
 */
internal fun playbackRetryDelayMillis(attempt: Int): Long =
    (750L * attempt.coerceAtLeast(1)).coerceAtMost(3_000L)
