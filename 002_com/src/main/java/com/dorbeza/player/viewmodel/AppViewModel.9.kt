package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val settings = ServiceLocator.appSettings
    private val platformServices = ServiceLocator.platformServices
    private val mutableUiState = MutableStateFlow(AppUiState())
    private var parentalRelockJob: kotlinx.coroutines.Job? = null

    fun setFrameRateMatching(enabled: Boolean) {
        settings.putLong("frame_rate_matching", if (enabled) 1 else 0)
        mutableUiState.value = mutableUiState.value.copy(frameRateMatching = enabled)
    }

    fun setUserAgent(value: String) {
        // A blank value falls back to the default agent string. This value is not saved to
        // settings.
        val ua = value.ifBlank { "IPTVSmartersPro" }
        mutableUiState.value = mutableUiState.value.copy(userAgent = ua)
    }

    suspend fun manageParentalAccess(pin: String, groups: Set<String>): String? {
        // The PIN must be 4 to 8 characters, each an ASCII digit from '0' to '9'. This is checked
        // before any hashing.
        if (pin.length !in 4..8 || !pin.all { it in '0'..'9' }) {
            return "Enter a 4–8 digit PIN."
        }
        val existingHash = settings.getString("parental_pin", null)
        // With no stored hash, the entered PIN becomes the new PIN. Access stays locked, and
        // relocking stops any playback already in the chosen groups.
        if (existingHash == null) {
            val hash = kotlinx.coroutines.withContext(Dispatchers.Default) { hashPin(pin) }
            settings.putString("parental_pin", hash)
            settings.putStringSet("parental_groups", groups)
            mutableUiState.value = mutableUiState.value.copy(
                parentalPinConfigured = true,
                parentalGroups = groups,
            )
            relockParentalAccess()
            return null
        }
        // Hashing and verification run on Dispatchers.Default, off the caller's thread.
        val ok = kotlinx.coroutines.withContext(Dispatchers.Default) { verifyPin(pin, existingHash) }
        if (!ok) return "Incorrect PIN."

        settings.putStringSet("parental_groups", groups)
        mutableUiState.value = mutableUiState.value.copy(
            parentalUnlocked = true,
            parentalGroups = groups,
        )
        // Cancelling the old timer means each successful unlock restarts a full 300000 ms (5
        // minute) window.
        parentalRelockJob?.cancel()
        parentalRelockJob = viewModelScope.launch {
            kotlinx.coroutines.delay(300000L)
            relockParentalAccess()
        }
        return null
    }

    fun relockParentalAccess() {
        val state = mutableUiState.value.copy(parentalUnlocked = false)
        val playing = state.currentPlayerItem
        val mini = state.miniPlayerChannelId
            ?.let { miniPlayerChannel.value?.takeIf { row -> row.id == it } }
        val stopCurrent = playing != null && parentalBlocks(state, playing.groupTitle)
        val stopMini = parentalBlocks(state, mini?.groupTitle)
        mutableUiState.value = state.copy(
            currentPlayerItem = if (stopCurrent) null else playing,
            miniPlayerChannelId = if (stopMini) null else state.miniPlayerChannelId,
            stopRequestToken = state.stopRequestToken + if (stopCurrent) 1 else 0,
        )
    }

    /** False, with a message shown, if [group] is parental-controlled. */
    internal fun allowParentalPlayback(group: String?): Boolean {
        if (!parentalBlocks(mutableUiState.value, group)) return true
        showMessage("This category is locked. Unlock it in Settings.")
        return false
    }

    fun setExternalPlayerForVod(enabled: Boolean) {
        settings.putLong("external_player_for_vod", if (enabled) 1 else 0)
        mutableUiState.value = mutableUiState.value.copy(externalPlayerForVod = enabled)
    }

    fun clearMessage() {
        mutableUiState.value = mutableUiState.value.copy(message = null)
    }

    fun showMessage(message: String) {
        mutableUiState.value = mutableUiState.value.copy(message = message)
    }

    fun clearPortalPlaylistNavigation() {
        mutableUiState.value = mutableUiState.value.copy(
            portalPlaylistNavigation = false,
        )
    }

    fun openUploadM3uPage() {
        platformServices.openUrl("https://player-app.example/upload-playlist/")
        showMessage("Opening Upload M3U page...")
    }

}
