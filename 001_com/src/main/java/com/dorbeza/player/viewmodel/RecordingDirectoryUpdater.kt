package com.dorbeza.player.viewmodel

private class RecordingDirectoryUpdater constructor(
        private val viewModel: AppViewModel,
        private val uri: String
    ) {
        suspend fun run() {
            val updated = viewModel.mutableRecordingSettings.value.copy(directoryUri = uri)

            // Persists first, so the settings flow changes only if updateSettings returns without
            // throwing.
            viewModel.recordingRepository.updateSettings(updated)
            viewModel.mutableRecordingSettings.value = updated
            viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(statusMessage = "Recording folder updated")
        }
    }
