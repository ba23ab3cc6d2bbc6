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
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.PlatformServices
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Semaphore

@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    val backend: BackendServices = ServiceLocator.backendServices
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    val settings: AppSettings = ServiceLocator.appSettings
    val platformServices: PlatformServices = ServiceLocator.platformServices
    val mooreMetrics: MooreMetricsRepository = ServiceLocator.mooreMetrics
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository
    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)
    private val recommendationTick = MutableStateFlow(0)

    val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState
    val playlists: StateFlow<List<PlaylistEntity>> = repository.observePlaylists().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * A getter, so every read builds a new flow from uiState. It emits on each uiState change, not
     * only when the id changes, so every flatMapLatest below restarts its inner query on any state
     * update.
     */
    private val activePlaylistId: Flow<Long?>
        get() = uiState.map { it.activePlaylistId }

    val recent: StateFlow<List<RecentStreamEntity>> = repository.observeRecent().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * With no active playlist this is an empty map rather than waiting on the repository.
     */
    val groupCounts: StateFlow<Map<String, Int>> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(emptyMap()) else repository.observeCategoryCounts(id)
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val favouriteCount: StateFlow<Int> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(0) else repository.observeLiveFavouriteCount(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val groups: StateFlow<List<String>> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(emptyList()) else repository.observeGroups(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Every row carries a favourite flag of false here, whatever the stored state.
     */
    val channels: StateFlow<List<ChannelFavouriteRow>> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(emptyList()) else repository.observeStreams(id).map { streams ->
            streams.map { ChannelFavouriteRow(it, false) }
        }
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * These stop collecting 5 s after the last subscriber leaves, unlike the Eagerly flows that
     * run for the whole ViewModel scope.
     */
    private val recordingJobs: StateFlow<List<RecordingJob>> = recordingRepository.observeJobs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val recordingRules: StateFlow<List<RecordingRule>> = recordingRepository.observeRules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val mutableRecordingSettings = MutableStateFlow(RecordingSettings())
    private val recordingSettings: StateFlow<RecordingSettings> = mutableRecordingSettings

    /**
     * Checks run in order. A selected stream id wins even with no active playlist. The recent and
     * movie-history categories give no default, and any other category falls back to the first
     * stream of the playlist, type and group.
     */
    private val selectedChannel: StateFlow<ChannelFavouriteRow?> = uiState.flatMapLatest { state ->
        val playlistId = state.activePlaylistId
        val streamId = state.selectedStreamId
        val category = state.activeCategory
        when {
            streamId != null -> repository.observeStreamById(streamId).map { stream ->
                stream?.let { ChannelFavouriteRow(it, false) }
            }

            playlistId == null -> kotlinx.coroutines.flow.flowOf(null)
            category == CategoryKey.RECENT_FILTER -> kotlinx.coroutines.flow.flowOf(null)
            category == CategoryKey.HISTORY_MOVIES -> kotlinx.coroutines.flow.flowOf(null)
            else -> repository.observeFirstStreams(playlistId, category?.playlistType, state.activeGroup).map { firstElement(it) }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val selectedProgrammes: StateFlow<List<EpgProgrammeEntity>> = uiState
        .flatMapLatest { state -> epgProgrammesFlow(state.activePlaylistId, state.selectedStreamId) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private var epgPrefetchedForPlaylist: Long? = null
    /**
     * Only the playlist id and state are used; recommendationTick and total playtime are combined
     * in just to force a recompute when either emits.
     */
    private val recommendedMovies: StateFlow<List<ChannelFavouriteRow>> = kotlinx.coroutines.flow.combine(
        activePlaylistId,
        uiState,
        recommendationTick,
        mooreMetrics.observeTotalPlaytime()
    ) { playlistId, state, _, _ ->
        playlistId to state
    }.flatMapLatest { (playlistId, state) ->
        if (playlistId == null || state.activeCategory != null || state.searchQuery.isNotBlank()) {
            kotlinx.coroutines.flow.flowOf(emptyList())
        } else {
            // Award metrics are read again on every stream-list emission, not once per playlist.
            repository.observeStreams(playlistId).map { streams ->
                streams.homeRecommendedMovies(
                    playlistId = playlistId,
                    metrics = mooreMetrics.awardsForPlaylist(playlistId)
                )
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * An explicit selection wins. Otherwise the saved last-played id is used, but only if that
     * stream belongs to the active playlist, so switching playlists never shows another playlist's
     * channel.
     */
    private val miniPlayerChannel: StateFlow<ChannelFavouriteRow?> = uiState.flatMapLatest { state ->
        val playlistId = state.activePlaylistId
        val streamId = state.selectedStreamId
        when {
            streamId != null -> repository.observeStreamById(streamId).map { stream ->
                stream?.let { ChannelFavouriteRow(it, false) }
            }
            playlistId == null -> kotlinx.coroutines.flow.flowOf(null)
            else -> {
                settings.observeString("last_played_stream_id").flatMapLatest { savedRaw ->
                    val savedStreamId = savedRaw?.toLongOrNull()
                    if (savedStreamId == null) {
                        kotlinx.coroutines.flow.flowOf(null)
                    } else {
                        repository.observeStreamById(savedStreamId).map { stream ->
                            stream
                                ?.takeIf { it.playlistId == playlistId }
                                ?.let { ChannelFavouriteRow(it, false) }
                        }
                    }
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null
    private var serverTrialDaysRemaining: Int? = null
    private val seriesDiscoveryAttempted = mutableSetOf<Long>()
    /**
     * At most 4 coroutines hold a permit at once.
     */
    private val guideEpgSemaphore = Semaphore(4)
    private val guideEpgLoads = mutableSetOf<String>()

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
        private const val TRIAL_DAYS = 10
        private const val LEGACY_TRIAL_DAYS = 20
        // 24 × 60 × 60 × 1,000 = 86,400,000 ms.
        private const val DAY_MS = 24 * 60 * 60 * 1_000L
        // 6 h = 21,600,000 ms.
        private const val EPG_AUTO_REFRESH_MS = 6 * 60 * 60 * 1_000L

        // Settings key holding the selected group filter of a playlist.
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
