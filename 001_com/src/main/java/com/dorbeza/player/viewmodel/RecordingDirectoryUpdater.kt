/*
 * Changes the recording output folder: the copied settings are saved to the repository before the
 * in-memory settings and UI message change, so a failing save leaves both as they were.
 */
package com.dorbeza.player.viewmodel

private class RecordingDirectoryUpdater constructor(
        private val viewModel: AppViewModel,
        private val uri: String
    ) {
        suspend fun run() {
            val updated = viewModel.mutableRecordingSettings.value.copy(outputUri = uri)

            viewModel.recordingRepository.updateSettings(updated)
            viewModel.mutableRecordingSettings.value = updated
            viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(message = "Recording folder updated")
        }
    }
