/*
 * Stores a job's written byte count in the repository and reports the local final file's URI as
 * its location.
 */
package com.dorbeza.player.data.recording

import java.io.File

internal class LocalFileProgressUpdate(
    private val repository: RecordingRepository,
    private val jobId: Long,
    private val bytes: Long,
    private val localFinal: File,
) {
    suspend fun run() {
        repository.updateProgress(jobId, bytes, localFinal.toURI().toString())
    }
}
