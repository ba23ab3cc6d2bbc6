package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.portal.PortalStatus
import com.dorbeza.player.data.portal.WebsiteRelease
import com.dorbeza.player.data.portal.WebsiteReleaseClient
import com.dorbeza.player.data.portal.compareReleaseVersions
import com.dorbeza.player.data.repository.PlaylistImportProgress
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel : ViewModel() {
    internal val repository: StreamRepository = ServiceLocator.streamRepository
    internal val settings: AppSettings = ServiceLocator.appSettings
    /**
     * Conflated, so repeated wake signals collapse into one pending signal and trySend never
     * suspends or fails for lack of room.
     */
    internal val portalWake = Channel<Unit>(Channel.CONFLATED)
    private var portalForeground = true
    private var lastPlayUpdateCheck = 0L
    private var playUpdateCode: Int? = null
    private val websiteReleases = WebsiteReleaseClient()
    private var websiteRelease: WebsiteRelease? = null
    private val pendingRelease = MutableStateFlow<ReleaseNotice?>(null)
    val releaseNotice: StateFlow<ReleaseNotice?> = pendingRelease
    internal val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState
    internal val mutablePlaylistImportProgress = MutableStateFlow<PlaylistImportProgress?>(null)
    val playlistImportProgress: StateFlow<PlaylistImportProgress?> = mutablePlaylistImportProgress

    fun setPortalForeground(foreground: Boolean) {
        portalForeground = foreground
        portalWake.trySend(Unit)
    }

    private suspend fun checkReleaseNotice(status: PortalStatus?) {
        if (!portalForeground) return
        val android = ServiceLocator.platformServices.portalPlatform() == "android"
        val now = System.currentTimeMillis()
        // Stores and website are queried on the first call, then at most once per 6 hours
        // (21,600,000 ms).
        if (lastPlayUpdateCheck == 0L || now - lastPlayUpdateCheck >= 6 * 60 * 60 * 1_000L) {
            lastPlayUpdateCheck = now
            // A store query slower than 4 s yields null, the same as on non-Android platforms.
            val checked = if (android) withTimeoutOrNull(4_000) { PlayUpdateChecker(appContext).availableVersionCode() } else null
            // Codes of 230 or lower are dropped.
            playUpdateCode = checked?.takeIf { it > 230 }
            websiteRelease = websiteReleases.latestRelease()
        }
        // A notice already pending is kept until dismissed, and is never replaced by a newer one.
        if (pendingRelease.value != null) return
        // Only versions above "1.9.6" count. The portal and website values are compared and the
        // highest is kept.
        val latestVersion = listOfNotNull(status?.websiteReleaseVersion, websiteRelease?.version)
            .filter { compareReleaseVersions(it, "1.9.6") > 0 }
            .maxWithOrNull { left, right -> compareReleaseVersions(left, right) }
        val playCode = playUpdateCode
        val seen = settings.getStringSet("release_notices_shown", emptySet())
        val websiteKeys = buildSet {
            latestVersion?.let { add("version:$it") }
            (
                websiteRelease?.takeIf { it.version == latestVersion }?.buildCode
                    ?: status?.websiteReleaseCode?.takeIf { latestVersion != null && latestVersion == status.websiteReleaseVersion }
                )?.let { add("code:$it") }
        }

        // Once any key of this release was shown, remember all of its keys so it is not announced again.
        val existingStoreAlias = websiteKeys.firstOrNull { it in seen }
        val aliasKeys = if (existingStoreAlias != null) websiteKeys else emptySet()
        // Settings are written only when at least one key is new.
        if (aliasKeys.any { it !in seen }) {
            settings.putStringSet("release_notices_shown", seen + aliasKeys)
        }
        // The version is announced only if none of its keys were seen before.
        val pendingVersion = latestVersion?.takeUnless { websiteKeys.any { it in seen } }
        val pendingCode = playCode?.takeUnless { "code:$it" in seen || "code:$it" in aliasKeys }
        if (pendingVersion != null || pendingCode != null) {
            pendingRelease.value = ReleaseNotice(
                versionName = pendingVersion,
                versionCode = pendingCode,
                keys = (if (pendingVersion != null) websiteKeys else emptySet()) + listOfNotNull(pendingCode?.let { "code:$it" }),
            )
        }
    }

    /**
     * Keys become "seen" only here. Showing a notice alone does not persist anything.
     */
    fun markReleaseNotified(notice: ReleaseNotice) {
        settings.putStringSet("release_notices_shown", settings.getStringSet("release_notices_shown", emptySet()) + notice.keys)
    }

    fun dismissReleaseNotice() { pendingRelease.value = null }

    internal fun publishPlaylistProgress(progress: PlaylistImportProgress) {
        mutablePlaylistImportProgress.value = progress
    }

    internal fun finishPlaylistProgress() {
        // Does nothing when no import progress is set.
        mutablePlaylistImportProgress.update { it?.copy(message = "Playlist ready", indeterminate = true) }
    }

    fun dismissPlaylistProgress() {
        mutablePlaylistImportProgress.value = null
    }

    private suspend fun refreshPlaylistGuide(playlistId: Long) {
        try {
            repository.prefetchPlaylistEpg(playlistId, mutableUiState.value.userAgent)
            // Only a failure recorded for this same playlist is cleared, so another playlist's
            // failure stays visible.
            if (mutableEpgRefreshFailure.value == playlistId) mutableEpgRefreshFailure.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            mutableEpgRefreshFailure.value = playlistId
        }
    }

    /**
     * Upstream stays active for 5 s after the last subscriber leaves, which covers a brief
     * resubscribe.
     */
    val recordingJobs: StateFlow<List<RecordingJob>> = recordingRepository.observeJobs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val recordingRules: StateFlow<List<RecordingRule>> = recordingRepository.observeRules().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val recordingSettings: StateFlow<RecordingSettings> = mutableRecordingSettings
    private val mutableEpgRefreshFailure = MutableStateFlow<Long?>(null)
    val epgRefreshFailure: StateFlow<Long?> = mutableEpgRefreshFailure
    val guideChannelFailures: StateFlow<Set<Long>> = mutableGuideChannelFailures
}
