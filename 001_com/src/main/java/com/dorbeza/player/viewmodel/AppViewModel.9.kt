package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each add* call creates its playlist in the repository, selects it, then passes its id to onDone.
 */
class AppViewModel : ViewModel() {

    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val settings: AppSettings = ServiceLocator.appSettings

    private val mutableUiState = MutableStateFlow(AppUiState())

    /**
     * silent is also passed to requireUnlocked.
     */
    fun syncPortal(silent: Boolean = false, onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            // The sync stops here, before any repository call, when requireUnlocked returns false.
            if (!requireUnlocked(silent)) return@launchLoading
            // Fall back to the device's own MAC when none is shown in the UI state
            val mac = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            val id = repository.syncPortalPlaylist(mac)
            if (id == -1L) {
                // -1 marks a playlist that the portal has removed
                mutableUiState.value = mutableUiState.value.copy(
                    selectedPlaylistId = null,
                    statusMessage = "Portal playlist deleted for $mac",
                    selectedCategory = null,
                    selectedItem = null
                )
            } else if (id != null) {
                selectPlaylist(id)
                onDone(id)
                // This status is written after selectPlaylist and onDone, so it replaces any
                // status those calls set.
                mutableUiState.value = mutableUiState.value.copy(
                    statusMessage = "Portal playlist loaded for $mac"
                )
            } else if (!silent) {
                // A null id means no playlist is assigned yet; that status is reported only for
                // non-silent syncs, so a silent sync leaves the current message in place.
                mutableUiState.value = mutableUiState.value.copy(
                    statusMessage = "No portal playlist assigned to $mac yet"
                )
            }
        }
    }

    fun addPlaylistUrl(name: String, url: String, epgUrl: String? = null, onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            if (!requireUnlocked()) return@launchLoading
            val id = repository.addPlaylistFromUrl(name, url, epgUrl)
            selectPlaylist(id)
            onDone(id)
        }
    }

    fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null,
        onDone: (Long) -> Unit = {}
    ) {
        launchLoading("Loading playlist…") {
            if (!requireUnlocked()) return@launchLoading
            val id = repository.addXtreamPlaylist(name, hostUrl, username, password, epgUrl)
            selectPlaylist(id)
            onDone(id)
        }
    }

    fun addPlaylistFile(
        name: String,
        uri: String,
        content: String,
        epgUrl: String? = null,
        onDone: (Long) -> Unit = {}
    ) {
        launchLoading("Loading playlist…") {
            if (!requireUnlocked()) return@launchLoading
            val id = repository.addPlaylistFromFile(name, uri, content, epgUrl)
            selectPlaylist(id)
            onDone(id)
        }
    }

    fun addDirectStream(name: String, url: String, onDone: (Long) -> Unit = {}) {
        launchLoading {
            if (!requireUnlocked()) return@launchLoading
            val id = repository.addDirectStream(name, url)
            selectPlaylist(id)
            onDone(id)
        }
    }

    fun deletePlaylist(id: Long) {
        launchLoading {
            repository.deletePlaylist(id)
            // Selection is cleared only when the deleted playlist was the selected one.
            if (mutableUiState.value.selectedPlaylistId == id) {
                mutableUiState.value = mutableUiState.value.copy(selectedPlaylistId = null)
            }
            // Drops the stored "last_playlist_id" so the saved value never points at the deleted
            // playlist.
            if (lastPlaylistId() == id) {
                settings.remove("last_playlist_id")
            }
        }
    }

}
