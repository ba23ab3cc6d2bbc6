package com.dorbeza.player.viewmodel

internal suspend fun AppViewModel.applyRecordingDirectory(uri: String) {
    val settings = mutableRecordingSettings.value.copy(directoryUri = uri)
    // Saved first, so if updateSettings throws, the in-memory settings and message stay unchanged.
    recordingRepository.updateSettings(settings)
    mutableRecordingSettings.value = settings
    mutableUiState.value = mutableUiState.value.copy(statusMessage = "Recording folder updated")
}
