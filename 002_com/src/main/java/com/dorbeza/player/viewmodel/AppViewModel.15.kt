package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.portal.PortalStatus
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity

    private val settings: AppSettings = ServiceLocator.appSettings

    /**
     * Conflated, so several wake signals sent while the loop is busy merge into one pending wake.
     */
    private val portalWake = Channel<Unit>(Channel.CONFLATED)
    private var portalForeground = true
    private val mutableUiState = MutableStateFlow(AppUiState())
    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null
    private var serverTrialDaysRemaining: Int? = null

    fun leavePlaybackScreen() {
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = null,
            miniPlayerChannelId = null,
        )
    }

    /**
     * Returns the stored trial start, recording the current time on first use.
     * Installs that already have a start but no trial policy get 20 days,
     * new installs get 10.
     */
    private fun ensureTrialStartedAt(): Long {
        val existing = settings.getLong("trial_started_at", 0L)
        if (existing > 0L) {
            // A policy of 0 means none was recorded, so an install that already had a trial start
            // gets 20 days.
            if (settings.getLong("trial_policy_days", 0L) == 0L) {
                settings.putLong("trial_policy_days", 20L)
            }
            return existing
        }
        return System.currentTimeMillis().also {
            settings.putLong("trial_started_at", it)
            settings.putLong("trial_policy_days", 10L)
        }
    }

    /**
     * Rebuild the visible UI model from the entitlement state. The current
     * player item and mini player are kept only while the app is unlocked.
     */
    private fun refreshTrialState() {
        val current = mutableUiState.value
        val entitlements = ServiceLocator.entitlements
        val access = entitlements.state.value
        // Whether the app can be used depends only on verified access, not on the paid tier or the
        // server flags.
        val effectiveLocalActivated = entitlements.verifiedAccessNow()
        val effectiveCarrierActivated = access.available &&
            access.tier == "paid"
        val effectiveServerActivated = access.enabled
        val effectiveTrialDays = access.daysRemaining

        mutableUiState.value = current.copy(
            trialDaysRemaining = effectiveTrialDays,
            serverEnabled = effectiveServerActivated,
            serverActivated = effectiveCarrierActivated,
            miniPlayerChannelId =
                if (effectiveLocalActivated) current.miniPlayerChannelId else null,
            canUseApp = effectiveLocalActivated,
            currentPlayerItem = if (effectiveLocalActivated) current.currentPlayerItem else null,
        )
    }

    /**
     * Forces an entitlement refresh, then updates the trial state.
     */
    fun checkActivation(): Job = viewModelScope.launch {
        val entitlements = ServiceLocator.entitlements
        entitlements.refresh(true)
        refreshTrialState()
    }

    internal fun requireUnlocked(silent: Boolean = false): Boolean {
        refreshTrialState()
        val current = mutableUiState.value
        // With silent set, the trial state is still refreshed, but no error message is shown.
        if (current.canUseApp) return true
        if (!silent) {
            mutableUiState.value = current.copy(
                errorMessage = current.activationMessage
                    ?: "Trial ended. Activate DorbeZa at https://activation.example/activate/ to continue.",
            )
        }
        return false
    }

    // Polls the portal every 30 seconds while in the foreground; after a failed
    // heartbeat the wait doubles up to 5 minutes. A wake signal ends the wait early.
    private fun startPortalHeartbeat() {
        viewModelScope.launch {
            var nextInterval = 30_000L
            while (true) {
                // In the background no heartbeat is sent. The loop blocks until a wake signal,
                // then checks the foreground flag again.
                if (!portalForeground) {
                    portalWake.receive()
                    continue
                }
                val status = refreshPortalStatus()
                checkReleaseNotice(status)
                val interval = if (status != null) {
                    // Any successful heartbeat resets the backoff to 30 seconds.
                    nextInterval = 30_000L
                    nextInterval
                } else {
                    nextInterval.also {
                        // The wait used is the value before doubling, so failed heartbeats wait 30
                        // s, 60 s, 120 s, 240 s, then 300 s from then on.
                        nextInterval = (it * 2)
                            .coerceAtMost(300_000L)
                    }
                }
                // A wake sent during the heartbeat is still pending, so this wait then ends at
                // once. A timeout and a wake both lead to the next pass.
                withTimeoutOrNull(interval) { portalWake.receive() }
            }
        }
    }

    private suspend fun refreshPortalStatus(): PortalStatus? {
        val current = mutableUiState.value
        val portalMacAddress = current.deviceMacAddress.ifBlank {
            deviceIdentity.macAddress()
        }
        val status = repository.heartbeatPortal(
            portalMacAddress,
            deviceIdentity.identityKey(),
            "1.9.6",
            isoDate(current.trialStartedAt),
            current.trialDaysRemaining,
        )
        if (status == null) {
            // No portal answer: refresh entitlements and mark the server state
            // as not ready.
            ServiceLocator.entitlements.refresh()
            mutableUiState.value = mutableUiState.value.copy(
                serverStateReady = false,
            )
            refreshTrialState()
            return null
        }

        // Adopt the canonical MAC the portal reports for this device.
        status.canonicalMac
            ?.takeIf { it != mutableUiState.value.deviceMacAddress }
            ?.let { canonicalMac ->
                deviceIdentity.adoptMacAddress(canonicalMac)
                mutableUiState.value = mutableUiState.value.copy(deviceMacAddress = canonicalMac)
            }
        ServiceLocator.entitlements.acceptPortalStatus(
            status.activated,
            status.enabled,
            status.trialDaysRemaining,
        )
        refreshTrialState()

        // Yield, then refresh entitlements before applying the portal status again.
        yield()
        ServiceLocator.entitlements.refresh()

        ServiceLocator.entitlements.acceptPortalStatus(
            status.activated,
            status.enabled,
            status.trialDaysRemaining,
        )
        serverTrialDaysRemaining = status.trialDaysRemaining
        mutableUiState.value = mutableUiState.value.let { localState ->
            val policyDays = status.trialPolicyDays
                ?.takeIf { it == 10 || it == 20 }
            if (policyDays != null) {
                settings.putLong("trial_policy_days", policyDays.toLong())
            }
            val portalTrialExpiry = status.trialExpiresAt
                ?.let(::parseIsoDate)
                ?.takeIf { it > 0L }
            portalTrialExpiry?.let {
                settings.putLong("trial_expires_at", it)
            }
            settings.putLong("app_activated", if (status.activated) 1L else 0L)
            // Activation time comes from the portal date, then the stored value, then the current
            // time. A first activation with no portal date is stamped now and keeps that stamp on
            // later heartbeats.
            val activatedAt = if (status.activated) {
                status.activatedAt
                    ?.let(::parseIsoDate)
                    ?.takeIf { it > 0L }
                    ?: settings.getLong("activated_at", 0L)
                        .takeIf { it > 0L }
                    ?: System.currentTimeMillis()
            } else {
                0L
            }
            // When not activated the value is 0, and the stored activation time is left as it is,
            // not cleared.
            if (activatedAt > 0L) settings.putLong("activated_at", activatedAt)
            localState.copy(
                serverEnabled = status.enabled,
                serverActivated = status.activated,
                activatedAt = activatedAt,
                serverStateReady = true,
                serverMessage = status.message,
            )
        }
        refreshTrialState()
        if (status.playlistRefreshAvailable) {
            // Without a request timestamp the key is "pending". A load starts only for a key that
            // differs from the last request and only while no load is running.
            val requestKey = status.playlistRefreshRequestedAt ?: "pending"
            if (
                requestKey != lastPortalPlaylistRefreshRequest &&
                !portalPlaylistRefreshInProgress
            ) {
                loadPushedPortalPlaylist(requestKey)
            }
        }
        return status
    }

}
