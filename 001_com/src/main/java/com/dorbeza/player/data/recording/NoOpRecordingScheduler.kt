package com.dorbeza.player.data.recording

/**
 * Satisfies RecordingScheduler with three overrides that ignore their arguments and do nothing.
 */
object NoOpRecordingScheduler : RecordingScheduler {
    override fun schedule(jobId: Long, triggerAtMillis: Long) = Unit
    override fun cancel(jobId: Long) = Unit
    override fun restore() = Unit
}
