@file:JvmName("PlaybackFailureKt")

package com.dorbeza.player.ui.player

/**
 * Maps playback error evidence (HTTP status, source kind, network or format problems)
 * to a user-facing failure category.
 */
fun classifyPlaybackFailure(
    httpStatus: Int? = null,
    localSource: Boolean = false,
    networkFailure: Boolean = false,
    unsupported: Boolean = false
): PlaybackFailure = when {
    // Checked first, so a local source always yields LOCAL_SOURCE, whatever status or flags come
    // with it.
    localSource -> PlaybackFailure.LOCAL_SOURCE
    httpStatus == 401 -> PlaybackFailure.REJECTED
    httpStatus == 403 -> PlaybackFailure.BUSY
    httpStatus == 404 || httpStatus == 410 -> PlaybackFailure.UNAVAILABLE
    // 408, 429 and every status of 500 or above count as transient.
    httpStatus == 408 || httpStatus == 429 || httpStatus?.let { it >= 500 } == true -> PlaybackFailure.TRANSIENT
    // Any other status, such as 400, gives UNKNOWN, so the unsupported and network flags count
    // only when httpStatus is null.
    httpStatus != null -> PlaybackFailure.UNKNOWN
    unsupported -> PlaybackFailure.UNSUPPORTED
    networkFailure -> PlaybackFailure.NETWORK
    else -> PlaybackFailure.UNKNOWN
}

/** Maximum number of automatic live-stream recovery attempts. */
const val MAX_LIVE_RECOVERY_ATTEMPTS = 6

/** Delay before handing a stream connection over to the provider again. */
const val PROVIDER_HANDOVER_DELAY_MILLIS = 150L

/** Retry delay while the provider is in cool-down. */
const val PROVIDER_COOLDOWN_RETRY_MILLIS = 3_000L

/** Duration of stable playback after which the live recovery budget is reset. */
const val STABLE_PLAYBACK_RESET_MILLIS = 10_000L

/** Preview-only cap for an unexpected BUFFERING state after startup. */
const val PREVIEW_BUFFER_STALL_TIMEOUT_MILLIS = 4_000L

/** Linear backoff of 750 ms per attempt, capped at three seconds. */
fun playbackRetryDelayMillis(attempt: Int): Long = (attempt.coerceAtLeast(1) * 750L).coerceAtMost(3_000L)
