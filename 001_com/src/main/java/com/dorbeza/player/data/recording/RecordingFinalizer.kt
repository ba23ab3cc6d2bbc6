/*
 * Closes out a stopped recording job. It reads the stored byte count, then either finishes the NAS
 * target or renames the local part file to its final name. Last, it records the final status and
 * message.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingStatus
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class RecordingFinalizer(
    private val repository: RecordingRepository,
    private val jobId: Long,
    private val nasTarget: NasRecordingTarget?,
    private val part: File?,
    private val finalFile: File?,
    private val accessRevoked: AtomicBoolean,
) {
    suspend fun run() {
        val stopped = repository.getJob(jobId)
        // A job missing from the repository counts as zero bytes, so it ends as CANCELLED.
        val hasRecording = (stopped?.bytesWritten ?: 0L) > 0L
        if (nasTarget != null) {
            nasTarget.finish(hasRecording)
        } else if (hasRecording && part?.exists() == true && finalFile != null) {
            part.renameTo(finalFile)
        }
        // The revocation message wins over the user-stop message. For example, 500 bytes written
        // with access revoked gives PARTIAL with the revocation message.
        repository.updateStatus(
            jobId,
            if (hasRecording) RecordingStatus.PARTIAL else RecordingStatus.CANCELLED,
            when {
                accessRevoked.get() -> "Recording stopped: trial ended or activation could not be verified."
                hasRecording -> "Stopped by user"
                else -> null
            },
        )
    }
}
