/*
 * Waits until a job's trigger time, then runs the job through the scheduler. A job already missing
 * from the repository is skipped.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.util.ServiceLocator
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

internal class ScheduleJobRunner(
    private val jobId: Long,
    private val triggerAtMillis: Long,
    private val scheduler: DesktopRecordingScheduler,
) {
    suspend fun run() {
        val repository = ServiceLocator.recordingRepository
        if (repository.getJob(jobId) == null) return
        // A trigger time in the past clamps to zero, so an overdue job runs at once.
        delay((triggerAtMillis - System.currentTimeMillis()).coerceAtLeast(0L))
        scheduler.runJob(jobId)
    }
}
