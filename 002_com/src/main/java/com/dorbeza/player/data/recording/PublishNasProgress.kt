/*
 * Reports a NAS job's byte count with the target's public URI.
 */
package com.dorbeza.player.data.recording

internal suspend fun publishNasProgress(
    repository: RecordingRepository,
    jobId: Long,
    bytes: Long,
    target: NasRecordingTarget
) {
    repository.updateProgress(jobId, bytes, target.publicUri)
}
