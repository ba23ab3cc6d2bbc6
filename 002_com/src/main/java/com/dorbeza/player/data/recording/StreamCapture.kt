package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingStatus

/** Storage allowance for recorded programmes. */
const val DVR_STORAGE_QUOTA_BYTES: Long = 10L * 1024 * 1024 * 1024

/** Converts an engine result into the user-facing recording lifecycle state. */
fun CaptureResult.recordingStatus(): RecordingStatus = when {
    // Checked before partial, so a capture that wrote nothing is FAILED even when it is also
    // flagged partial.
    bytesWritten <= 0L -> RecordingStatus.FAILED
    partial -> RecordingStatus.PARTIAL
    else -> RecordingStatus.COMPLETED
}

/**
 * An engine-supplied message always wins; the fallback texts follow the same branch order as
 * recordingStatus.
 */
fun CaptureResult.recordingMessage(): String? = message ?: when {
    bytesWritten <= 0L -> "No video was recorded. Check the provider connection and try again."
    partial -> "The recording ended early. Check the recording and try again."
    else -> null
}

/**
 * Matches substrings of the exception message. A null message becomes empty and gets the generic
 * hint.
 */
fun recordingFailureHint(error: Exception): String {
    val detail = error.message.orEmpty()
    return when {
        detail.contains("HTTP 401") || detail.contains("HTTP 403") ->
            "The provider refused access. Check your account and connection limit, then try again."
        detail.contains("HTTP 404") ->
            "The stream was not found. Refresh the playlist and try again."
        detail.contains("Encrypted HLS") ->
            "This encrypted stream cannot be recorded. Try another channel."
        else ->
            "The recording connection failed. Check the provider and destination, then try again."
    }
}
