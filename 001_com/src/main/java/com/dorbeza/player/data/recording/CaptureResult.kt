/*
 * Holds a capture's written byte count, a partial flag and an optional message.
 */
package com.dorbeza.player.data.recording

data class CaptureResult(
    val bytesWritten: Long,
    val partial: Boolean,
    val message: String? = null
)
