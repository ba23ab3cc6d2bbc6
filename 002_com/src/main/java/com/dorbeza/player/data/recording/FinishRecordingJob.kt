/*
 * Settles a stopped recording: the bytes written decide partial versus cancelled, then the output
 * is finished or renamed and progress and status are stored.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingStatus
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal suspend fun finishRecordingJob(
    repository: RecordingRepository,
    jobId: Long,
    capturedOutput: Ref.ObjectRef<DesktopCountingOutput?>,
    nasTarget: Ref.ObjectRef<NasRecordingTarget?>,
    part: Ref.ObjectRef<File?>,
    finalFile: Ref.ObjectRef<File?>,
    accessRevoked: AtomicBoolean
) {
    val stopped = repository.getJob(jobId)
    // Takes the larger of the stored and live totals, e.g. stored 4096 and counted 8192 gives
    // 8192.
    val bytes = maxOf(stopped?.bytesWritten ?: 0L, capturedOutput.element?.count ?: 0L)
    val partial = bytes > 0L
    if (nasTarget.element != null) {
        nasTarget.element?.finish(partial)
    } else if (partial) {
        val currentPart = part.element
        val currentFinal = finalFile.element
        // If renaming fails, progress is pointed at the part file.
        if (currentPart?.exists() == true && currentFinal != null && !currentPart.renameTo(currentFinal)) {
            repository.updateProgress(jobId, bytes, part.element?.toURI()?.toString())
        }
    }
    if (partial) repository.updateProgress(jobId, bytes, null)
    val finalStatus = if (partial) RecordingStatus.PARTIAL else RecordingStatus.CANCELLED
    val finalError = when {
        // The revoked-access message wins over the user-stop message.
        accessRevoked.get() -> "Recording stopped: trial ended or activation could not be verified."
        partial -> "Stopped by user"
        else -> null
    }
    repository.updateStatus(jobId, finalStatus, finalError)
}
