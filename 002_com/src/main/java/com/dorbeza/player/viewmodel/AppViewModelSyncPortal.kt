/*
 * Pulls the portal playlist assigned to this device and reflects the result in UI state.
 * Non-silent calls wake awaitPortalWake waiters first, and a failed unlock check ends the sync
 * early.
 */
package com.dorbeza.player.viewmodel

internal suspend fun AppViewModel.syncPortalBody(
    silent: Boolean,
    onDone: (Long) -> Unit
) {
    if (!silent) portalWake.trySend(Unit)
    if (!requireUnlocked(silent)) return
    // A blank stored MAC falls back to the device identity's address.
    val mac = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
    val playlistId = repository.syncPortalPlaylist(mac, ::publishPlaylistProgress)
    when {
        // -1 means the portal removed the playlist assigned to this device
        playlistId == -1L -> {
            mutableUiState.value = mutableUiState.value.copy(
                selectedPlaylistId = null,
                message = "Portal playlist deleted for $mac",
                selectedGroup = "All",
                selectedChannelId = null
            )
        }
        // onDone runs only after the playlist is selected and progress is finished.
        playlistId != null -> {
            selectPlaylist(playlistId)
            finishPlaylistProgress()
            onDone(playlistId)
            mutableUiState.value = mutableUiState.value.copy(message = "Portal playlist loaded for $mac")
        }
        // A null result is reported only when the sync is not silent.
        !silent -> {
            mutableUiState.value = mutableUiState.value.copy(
                message = "No portal playlist assigned to $mac yet"
            )
        }
    }
}
