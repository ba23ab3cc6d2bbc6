/*
 * Cancels a recording job with the scheduler, then handles it by status: only a scheduled job is
 * also cancelled in the repository.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingStatus
import com.dorbeza.player.util.ServiceLocator

internal suspend fun AppViewModel.cancelRecording(job: RecordingJob) {
    ServiceLocator.recordingScheduler.cancel(job.id)
    // Any other status, such as a job already running, gets a "stopping" message and its
    // repository record is left unchanged here.
    if (job.status == RecordingStatus.SCHEDULED) {
        recordingRepository.cancel(job.id)
        mutableUiState.value = mutableUiState.value.copy(message = "Recording cancelled")
    } else {
        mutableUiState.value = mutableUiState.value.copy(message = "Stopping recording…")
    }
}
