/*
 * Stores a job's written byte count and reports the NAS target's public URI as its location.
 */
package com.dorbeza.player.data.recording

internal class PublicUriProgressUpdate(
    private val repository: RecordingRepository,
    private val jobId: Long,
    private val bytes: Long,
    private val target: NasRecordingTarget,
) {
    suspend fun run() {
        repository.updateProgress(jobId, bytes, target.publicUri)
    }
}
