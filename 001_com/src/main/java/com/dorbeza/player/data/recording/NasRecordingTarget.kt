/*
 * Pairs a NAS output stream and its public URI with a completion callback that finish invokes.
 */
package com.dorbeza.player.data.recording

import java.io.OutputStream

data class NasRecordingTarget(
    val output: OutputStream,
    val publicUri: String,
    private val complete: (Boolean) -> Unit,
) {
    fun finish(success: Boolean) = complete(success)
}
