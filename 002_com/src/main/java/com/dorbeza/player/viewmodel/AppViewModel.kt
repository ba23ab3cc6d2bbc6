package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.playback.LastPlayedChannelStore
import com.dorbeza.player.data.portal.WebsiteRelease
import com.dorbeza.player.data.portal.WebsiteReleaseClient
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.PlaylistImportProgress
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.PlatformServices
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Semaphore

/**
 * Dependencies come from ServiceLocator rather than the constructor, so the default no-argument
 * ViewModel factory can create this class.
 */
class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val backend: BackendServices = ServiceLocator.backendServices
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val settings: AppSettings = ServiceLocator.appSettings
    private val platformServices: PlatformServices = ServiceLocator.platformServices
    private val mooreMetrics: MooreMetricsRepository = ServiceLocator.mooreMetrics
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository

    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)

    private val recommendationTick = MutableStateFlow(0)

    /**
     * Conflated, so any number of wake signals sent before the receiver runs collapse into one
     * pending signal and sending never suspends.
     */
    private val portalWake = Channel<Unit>(Channel.CONFLATED)

    private var portalForeground = true

    private var lastPlayUpdateCheck = 0L

    private var playUpdateCode: Int? = null

    private val websiteReleases = WebsiteReleaseClient()

    private var websiteRelease: WebsiteRelease? = null

    private val pendingRelease = MutableStateFlow<ReleaseNotice?>(null)
    /**
     * Exposed with the read-only StateFlow type; writes go through pendingRelease inside this
     * class.
     */
    val releaseNotice: StateFlow<ReleaseNotice?> = pendingRelease

    private val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState

    private val mutablePlaylistImportProgress = MutableStateFlow<PlaylistImportProgress?>(null)
    val playlistImportProgress: StateFlow<PlaylistImportProgress?> =
        mutablePlaylistImportProgress
    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for 5 s after the last collector
     * leaves, so a quick resubscribe reuses it instead of restarting. Collectors see an empty list
     * until the first emission.
     */
    private val recordingJobs: StateFlow<List<RecordingJob>> = recordingRepository
        .observeJobs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val recordingRules: StateFlow<List<RecordingRule>> = recordingRepository
        .observeRules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val mutableRecordingSettings = MutableStateFlow(RecordingSettings())
    val recordingSettings: StateFlow<RecordingSettings> = mutableRecordingSettings
    private var epgPrefetchedForPlaylist: Long? = null
    private val mutableEpgRefreshFailure = MutableStateFlow<Long?>(null)
    val epgRefreshFailure: StateFlow<Long?> = mutableEpgRefreshFailure
    private val mutableGuideChannelFailures = MutableStateFlow<Set<Long>>(emptySet())
    val guideChannelFailures: StateFlow<Set<Long>> = mutableGuideChannelFailures
    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null

    private var serverTrialDaysRemaining: Int? = null

    private val seriesDiscoveryAttempted = mutableSetOf<Long>()

    // Caps how many guide EPG fetches run at once.
    internal val guideEpgSemaphore = Semaphore(permits = 4)
    private val guideEpgLoads = mutableSetOf<String>()

    /**
     * These lateinit flows must be assigned before first read; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playlists: StateFlow<List<PlaylistEntity>>

    private lateinit var recent: StateFlow<List<RecentStreamEntity>>

    private lateinit var groupCounts: StateFlow<Map<String, Int>>

    private lateinit var favouriteCount: StateFlow<Int>

    private lateinit var groups: StateFlow<List<String>>

    private lateinit var channels: StateFlow<List<ChannelFavouriteRow>>

    private lateinit var selectedChannel: StateFlow<ChannelFavouriteRow?>

    private lateinit var recommendedMovies: StateFlow<List<ChannelFavouriteRow>>

    private lateinit var miniPlayerChannel: StateFlow<ChannelFavouriteRow?>

    private lateinit var selectedProgrammes: StateFlow<List<EpgProgrammeEntity>>

    private var parentalRelockJob: Job? = null

    companion object {
        private const val KEY_LAST_PLAYLIST_ID = "last_playlist_id"
        private const val KEY_AUTO_PLAY_LAST = "auto_play_last_channel"
        private const val KEY_TRIAL_STARTED_AT = "trial_started_at"
        private const val KEY_TRIAL_EXPIRES_AT = "trial_expires_at"
        private const val KEY_TRIAL_POLICY_DAYS = "trial_policy_days"
        private const val KEY_APP_ACTIVATED = "app_activated"
        private const val KEY_ACTIVATED_AT = "activated_at"
        private const val KEY_VOD_PROGRESS_INDEX = "vod_progress_index"
        private const val KEY_EXTERNAL_PLAYER_FOR_VOD = "external_player_for_vod"

        /**
         * 24 × 60 × 60 × 1,000 = 86,400,000 ms.
         */
        private const val DAY_MS: Long = 24 * 60 * 60 * 1_000L
        /**
         * 6 × 60 × 60 × 1,000 = 21,600,000 ms, a quarter of DAY_MS.
         */
        private const val EPG_AUTO_REFRESH_MS: Long = 6 * 60 * 60 * 1_000L
        private const val TRIAL_DAYS: Int = 10
        private const val LEGACY_TRIAL_DAYS: Int = 20

        /**
         * Each playlist gets its own key, so group filters never leak between playlists; playlist
         * 7 maps to "playlist_group_filter_7".
         */
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
