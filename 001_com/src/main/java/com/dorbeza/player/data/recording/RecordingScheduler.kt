/*
 * Contract for scheduling and cancelling recording jobs by id. By default it reports precise
 * scheduling as available and any storage check as not ready.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingSettings

interface RecordingScheduler {
    fun schedule(jobId: Long, triggerAtMillis: Long)
    fun cancel(jobId: Long)
    fun restore()
    fun preciseSchedulingAvailable(): Boolean = true
    fun requestPreciseSchedulingAccess(): Boolean = true
    /**
     * The default result leaves freeBytes null.
     */
    suspend fun testLocalDestination(settings: RecordingSettings): StorageReadiness =
        StorageReadiness(false, "Recording storage checks are unavailable on this platform.")
}
