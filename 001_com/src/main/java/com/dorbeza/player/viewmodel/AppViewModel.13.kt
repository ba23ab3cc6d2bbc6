package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val settings: AppSettings = ServiceLocator.appSettings
    private val mutableUiState = MutableStateFlow(AppUiState())
    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null
    private var serverTrialDaysRemaining: Int? = null

    private fun ensureTrialStartedAt(): Long {
        val existing = settings.getLong("trial_started_at", 0L)
        // A stored start time of 0 means no trial has started yet.
        if (existing > 0L) {
            // Trials started before a policy was stored keep the longer policy.
            if (settings.getLong("trial_policy_days", 0L) == 0L) {
                settings.putLong("trial_policy_days", 20L)
            }
            return existing
        }
        val now = System.currentTimeMillis()
        settings.putLong("trial_started_at", now)
        settings.putLong("trial_policy_days", 10L)
        return now
    }

    private fun refreshTrialState() {
        val current = mutableUiState.value
        val manager = ServiceLocator.entitlements
        val snapshot = manager.state.value
        val playbackAllowed = manager.verifiedAccessNow()
        // When access is lost, the open player item and mini player are cleared so playback stops.
        mutableUiState.value = current.copy(
            trialDaysRemaining = snapshot.daysRemaining,
            portalEnabled = snapshot.enabled,
            portalActivated = snapshot.available && snapshot.tier == "paid",
            canUseApp = playbackAllowed,
            currentPlayerItem = if (playbackAllowed) current.currentPlayerItem else null,
            miniPlayerChannelId = if (playbackAllowed) current.miniPlayerChannelId else null,
        )
    }

    fun checkActivation(): Job = viewModelScope.launch {
        ServiceLocator.entitlements.refresh(force = true)
        refreshTrialState()
    }

    /**
     * Returns whether the app is usable; unless silent, a refusal also sets an error message.
     */
    private fun requireUnlocked(silent: Boolean = false): Boolean {
        refreshTrialState()
        val current = mutableUiState.value
        if (current.canUseApp) return true
        if (!silent) {
            mutableUiState.value = current.copy(
                errorMessage = current.activationMessage
                    ?: "Trial ended. Activate Vistaplay at https://vistaplay.example/activate/ to continue.",
            )
        }
        return false
    }

    private fun startPortalHeartbeat() {
        viewModelScope.launch {
            // This runs every 3 seconds until viewModelScope is cancelled when the ViewModel is
            // cleared.
            while (true) {
                refreshPortalStatus()
                delay(3_000)
            }
        }
    }

    private suspend fun refreshPortalStatus() {
        val current = mutableUiState.value
        // A blank MAC in the UI state falls back to the device identity's MAC.
        val mac = current.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
        val status = repository.heartbeatPortal(
            mac = mac,
            deviceKey = deviceIdentity.identityKey(),
            appVersion = "1.9.3",
            trialStartedAt = isoDate(current.trialStartedAt),
            trialDaysRemaining = current.trialDaysRemaining,
        )
        // With no heartbeat reply, entitlements are refreshed without portal data and the
        // heartbeat is marked unchecked.
        if (status == null) {
            ServiceLocator.entitlements.refresh()
            mutableUiState.value = mutableUiState.value.copy(
                portalHeartbeatChecked = false,
            )
            refreshTrialState()
            return
        }
        // The server's MAC replaces the local one, so later heartbeats send the canonical value.
        status.canonicalMac?.let { canonicalMac ->
            if (canonicalMac != mutableUiState.value.deviceMacAddress) {
                deviceIdentity.adoptMacAddress(canonicalMac)
                mutableUiState.value = mutableUiState.value.copy(deviceMacAddress = canonicalMac)
            }
        }
        ServiceLocator.entitlements.acceptPortalStatus(
            activated = status.activated,
            enabled = status.enabled,
            trialDaysRemaining = status.trialDaysRemaining,
        )
        refreshTrialState()
        yield()
        ServiceLocator.entitlements.refresh()
        ServiceLocator.entitlements.acceptPortalStatus(
            activated = status.activated,
            enabled = status.enabled,
            trialDaysRemaining = status.trialDaysRemaining,
        )
        serverTrialDaysRemaining = status.trialDaysRemaining
        // Only the known 10- and 20-day trial policies are stored.
        status.trialPolicyDays?.takeIf { it == 10 || it == 20 }?.let {
            settings.putLong("trial_policy_days", it.toLong())
        }
        // An expiry that is missing, unparsable or not positive leaves the stored value unchanged.
        status.trialExpiresAt?.let(::parseIsoDate)?.takeIf { it > 0L }?.let { settings.putLong("trial_expires_at", it) }
        settings.putLong("app_activated", if (status.activated) 1L else 0L)
        // The activation time prefers the server's value, then the stored one, then now. When not
        // activated it is 0, and the write below is skipped, so any earlier stored "activated_at"
        // is kept.
        val activatedAt = if (!status.activated) {
            0L
        } else {
            status.activatedAt?.let(::parseIsoDate)?.takeIf { it > 0L }
                ?: settings.getLong("activated_at", 0L).takeIf { it > 0L }
                ?: System.currentTimeMillis()
        }
        if (activatedAt > 0L) {
            settings.putLong("activated_at", activatedAt)
        }
        mutableUiState.value = mutableUiState.value.copy(
            portalHeartbeatChecked = true,
            portalEnabled = status.enabled,
            portalActivated = status.activated,
            portalActivatedAt = activatedAt,
            portalMessage = status.message,
        )
        refreshTrialState()
        if (!status.playlistRefreshAvailable) return
        val requestKey = status.playlistRefreshRequestedAt ?: "pending"
        // A status with no request time is keyed as "pending", so all such statuses share one key;
        // a refresh is skipped when its key matches the last one or while another is running.
        if (requestKey == lastPortalPlaylistRefreshRequest || portalPlaylistRefreshInProgress) return
        loadPushedPortalPlaylist(requestKey)
    }

}
