/*
 * Cancels a recording job: the scheduler cancel for the job's id runs first in every case, and the
 * rest depends on the job's status, with the outcome reported through the UI message.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingStatus
import com.dorbeza.player.util.ServiceLocator

private class CancelRecordingWork constructor(
        private val job: RecordingJob,
        private val viewModel: AppViewModel
    ) {
        suspend fun run() {
            ServiceLocator.recordingScheduler.cancel(job.id)

            // Only a job still SCHEDULED is also cancelled in the repository; any other status
            // gets just the stopping message.
            if (job.status == RecordingStatus.SCHEDULED) {
                viewModel.recordingRepository.cancel(job.id)
                viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(message = "Recording cancelled")
            } else {
                viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(message = "Stopping recording…")
            }
        }
    }
