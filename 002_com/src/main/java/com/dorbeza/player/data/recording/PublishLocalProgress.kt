/*
 * Reports a local job's byte count together with the final file's URI.
 */
package com.dorbeza.player.data.recording

import java.io.File

internal suspend fun publishLocalProgress(
    repository: RecordingRepository,
    jobId: Long,
    bytes: Long,
    localFinal: File
) {
    repository.updateProgress(jobId, bytes, localFinal.toURI().toString())
}
