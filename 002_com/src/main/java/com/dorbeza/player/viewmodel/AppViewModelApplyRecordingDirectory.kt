/*
 * Changes only the output folder of the current recording settings, saves them, then mirrors them
 * in state and shows a message.
 */
package com.dorbeza.player.viewmodel

internal suspend fun AppViewModel.applyRecordingDirectory(uri: String) {
    val settings = mutableRecordingSettings.value.copy(outputUri = uri)
    // The settings are saved before state changes, so if this call throws, neither the settings
    // flow nor the message is updated.
    recordingRepository.updateSettings(settings)
    mutableRecordingSettings.value = settings
    mutableUiState.value = mutableUiState.value.copy(message = "Recording folder updated")
}
