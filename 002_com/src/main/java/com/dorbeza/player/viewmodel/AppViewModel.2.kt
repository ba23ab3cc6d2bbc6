package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val backend: BackendServices = ServiceLocator.backendServices
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val settings: AppSettings = ServiceLocator.appSettings
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository
    private val recommendationTick = MutableStateFlow(0)

    private val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState

    private val mutableRecordingSettings: MutableStateFlow<RecordingSettings> = MutableStateFlow(RecordingSettings())

    init {
        // Falls back to a fixed placeholder address when the MAC cannot be read.
        val deviceMac = runCatching { deviceIdentity.macAddress() }.getOrDefault("02:00:00:00:00:00")
        val trialStartedAt = ensureTrialStartedAt()
        // Activation is stored as a Long flag, where 1 means activated.
        val activatedInitially = settings.getLong("app_activated", 0L) == 1L
        val activatedAtInitially = settings.getLong("activated_at", 0L)
        mutableUiState.value = mutableUiState.value.copy(
            autoPlayLastChannel = settings.getLong("auto_play_last_channel", 1L) == 1L,
            frameRateMatching = settings.getLong("frame_rate_matching", 1L) == 1L,
            parentalPinEnabled = settings.getString("parental_pin", null) != null,
            parentalRestrictedGroups = settings.getStringSet("parental_groups", emptySet()),
            externalPlayerForVod = settings.getLong("external_player_for_vod", 0L) == 1L,
            deviceMac = deviceMac,
            trialStartedAt = trialStartedAt,
            activated = activatedInitially,
            activatedAt = activatedAtInitially
        )
        // Runs asynchronously, so recording settings hold their defaults until this load
        // completes.
        viewModelScope.launch {
            mutableRecordingSettings.value = recordingRepository.settings()
        }
        refreshTrialState()
        backend.registerDevice(deviceMac, "1.9.6")
        startPortalHeartbeat()
        startEpgAutoRefresh()

        viewModelScope.launch(Dispatchers.IO) {
            // Let startup settle before running one-time maintenance.
            delay(5_000)

            val version = settings.getLong("content_classification_version", 0L)
            // The version is written even when the repair throws, so the repair is attempted once
            // per version bump, not on every launch.
            if (version < 5L) {
                runCatching { repository.repairContentClassification() }
                settings.putLong("content_classification_version", 5L)
            }

            // One-time catalog recovery; marked done only when it succeeds.
            val recoveryKey = "xtream_catalog_recovery_158_3"
            if (settings.getLong(recoveryKey, 0L) < 1L) {
                // Unlike the repair above, this marker is set only on a true result, so a failure
                // or exception retries on the next launch.
                if (runCatching { repository.refreshXtreamPlaylistsForCatalogRecovery() }.getOrDefault(false)) {
                    settings.putLong(recoveryKey, 1L)
                }
            }
        }
    }

    val playlists: StateFlow<List<PlaylistEntity>> = repository.observePlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Property initializers and init blocks run in textual order, so this block must stay below
     * playlists, which it collects.
     */
    init {
        // Restore from backup when the database has no playlists, otherwise refresh the backup.
        viewModelScope.launch {
            // Reads the database directly rather than playlists, whose initial emptyList() would
            // look like an empty database and trigger a restore.
            val dbPlaylists = withContext(Dispatchers.IO) { repository.observePlaylists().first() }
            if (dbPlaylists.isEmpty()) {
                restorePlaylistsFromBackup()
            } else {
                savePlaylistAndFavouriteBackup(dbPlaylists)
            }
        }

        viewModelScope.launch {
            playlists.collect { availablePlaylists ->
                if (availablePlaylists.isNotEmpty()) {
                    savePlaylistAndFavouriteBackup(availablePlaylists)
                }
            }
        }
    }

    /**
     * Recomputed on every uiState change, keeping only recents whose type matches the current
     * media mode.
     */
    private val recent: StateFlow<List<RecentStreamEntity>> = combine(repository.observeRecent(), uiState) { recents, state ->
        recents.filter { it.streamType == state.mediaMode }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val groupCounts: StateFlow<Map<String, Int>> = uiState
        .map { BrowseQueryKey(it.statusRefreshVersion, it.contentRefreshVersion, it.selectedPlaylistId, it.mediaMode) }
        .distinctUntilChanged()
        .flatMapLatest { key ->
            key.playlistId?.let { playlistId ->
                flow {
                    emit(emptyList())
                    // Up to 20 polls, 1.5 s apart (about 30 s), stopping at the first non-empty
                    // result; if all come back empty, the map stays empty.
                    repeat(20) {
                        delay(1_500)
                        val rows = groupCountRows(playlistId, key.mediaMode)
                        emit(rows)
                        if (rows.isNotEmpty()) return@flow
                    }
                }
            } ?: flowOf(emptyList())
        }
        .map { rows -> rows.associate { row -> row.groupTitle to row.count } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    private val favouriteCount: StateFlow<Int> = uiState
        .map { FavouriteQueryKey(it.statusRefreshVersion, it.contentRefreshVersion, it.selectedPlaylistId, it.mediaMode) }
        .distinctUntilChanged()
        .flatMapLatest { key ->
            key.playlistId?.let { playlistId ->
                flow { emit(countFavourites(playlistId, key.mediaMode)) }
            } ?: flowOf(0)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val groups: StateFlow<List<String>> = uiState
        .distinctUntilChangedBy { BrowseQueryKey(it.statusRefreshVersion, it.contentRefreshVersion, it.selectedPlaylistId, it.mediaMode) }
        .flatMapLatest { state ->
            state.selectedPlaylistId?.let { playlistId ->
                flow {
                    val mode = state.mediaMode
                    emit(listOf("All", "Favourites"))
                    // Show the group list as soon as the first group rows appear.
                    repeat(120) {
                        val batch = groupCountRows(playlistId, mode)
                            .filter { it.groupTitle.isNotBlank() }
                            .sortedByDescending { it.count }
                            .map { it.groupTitle }
                            .distinct()
                            .take(350)
                        if (batch.isNotEmpty()) {
                            emit(listOf("All", "Favourites") + batch)
                            return@flow
                        }
                        delay(1_500)
                    }
                }
            } ?: flowOf(listOf("All", "Favourites"))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), listOf("All", "Favourites"))

    private val channels: StateFlow<List<ChannelFavouriteRow>> = uiState
        .distinctUntilChangedBy { BrowseQueryKey(it.statusRefreshVersion, it.contentRefreshVersion, it.selectedPlaylistId, it.selectedGroup, it.favouritesOnly, it.mediaMode, it.searchQuery) }
        .flatMapLatest { state ->
            state.selectedPlaylistId?.let { playlistId ->
                val group = if (state.selectedGroup == "All" || state.selectedGroup == "Favourites") null else state.selectedGroup
                val query = state.searchQuery.trim()
                // The unfiltered list uses 300-row pages; a group filter or search uses 700-row
                // pages.
                val pageSize = if (group == null && query.isBlank()) 300 else 700
                flow {
                    var offset = 0
                    while (currentCoroutineContext().isActive) {
                        val page = queryChannelPage(
                            playlistId = playlistId,
                            group = group,
                            favouritesOnly = state.selectedGroup == "Favourites",
                            mediaMode = state.mediaMode,
                            query = query,
                            limit = pageSize,
                            offset = offset
                        )
                        // Each page is emitted on its own. A page shorter than pageSize ends the
                        // loop, and so does cancellation by flatMapLatest when the key changes.
                        emit(page)
                        if (page.size < pageSize.toLong()) break
                        offset += pageSize
                    }
                }
            } ?: flowOf(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Falls back to the first row when the selected id is missing or not in the current page.
     */
    val selectedChannel: StateFlow<ChannelFavouriteRow?> = combine(channels, uiState) { rows, state ->
        rows.firstOrNull { it.id == state.selectedChannelId } ?: rows.firstOrNull()
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Bumping recommendationTick recomputes the list without a channel change. recent is read as a
     * snapshot, so a change to recent alone does not trigger a recompute.
     */
    private val recommendedMovies: StateFlow<List<ChannelFavouriteRow>> = combine(channels, recommendationTick) { rows, _ -> rows }
        .flatMapLatest { rows ->
            flow {
                val now = System.currentTimeMillis()
                val recentMovies = recent.value
                    .filter { it.streamType == StreamType.MOVIE }
                    .mapNotNull { item -> rows.firstOrNull { it.id == item.channelId } }
                val recentIds = recentMovies.map { it.id }.toSet()
                val recentGroups = recentMovies.map { it.groupTitle }.toSet()
                // Movies already in recents are excluded. Movies from groups seen in recents come
                // first, then lower rank, then name ignoring case, capped at 50.
                val recommended = rows.asSequence()
                    .filter { it.streamType == StreamType.MOVIE && it.id !in recentIds }
                    .sortedWith(compareByDescending<ChannelFavouriteRow> { it.groupTitle in recentGroups }
                        .thenBy { movieRecommendationRank(it, now) }
                        .thenBy { it.name.lowercase() })
                    .take(50)
                    .toList()
                emit(recommended)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val miniPlayerChannel: StateFlow<ChannelFavouriteRow?> = uiState
        .map { Triple(it.playerVisible, it.miniPlayerEnabled, it.selectedChannelId) }
        .flatMapLatest { (visible, enabled, channelId) ->
            if (!visible || !enabled || channelId == null) flowOf<ChannelFavouriteRow?>(null)
            else flow<ChannelFavouriteRow?> {
                var attempts = 0
                // Polls every 250 ms for at most 2,400 attempts (about 10 minutes) until the row
                // exists; if it never appears, nothing is emitted after the initial null.
                while (attempts < 2_400) {
                    val row = channelById(channelId)
                    if (row != null) {
                        emit(row)
                        return@flow
                    }
                    attempts++
                    delay(250)
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val selectedProgrammes: StateFlow<List<EpgProgrammeEntity>> = uiState
        .map { QueryKey(it.statusRefreshVersion, it.contentRefreshVersion, it.selectedPlaylistId, it.selectedChannelId, it.epgDay) }
        .flatMapLatest { state ->
            val channelId = state.selectedChannelId
            if (channelId == null) flowOf(emptyList<EpgProgrammeEntity>())
            else {
                val day = state.epgDay
                // Looks only in the currently loaded channel page. A channel outside it counts as
                // having no archive, and no programmes are shown.
                val channelRow = state.selectedPlaylistId?.let { _ ->
                    channels.value.firstOrNull { it.id == channelId }
                }
                // Any of these markers counts as catch-up support. Without one, the EPG list is
                // empty.
                val catchupArchive = (channelRow?.catchupDays ?: 0) > 0 ||
                    (channelRow?.tvArchive ?: 0) > 0 ||
                    channelRow?.hasArchive == true ||
                    channelRow?.rawKodiPropsJson?.contains("catchup", ignoreCase = true) == true
                if (!catchupArchive) {
                    return@flatMapLatest flowOf(emptyList<EpgProgrammeEntity>())
                }
                return@flatMapLatest channelEpgPage(channelId, day)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    companion object {
        // One filter key per playlist id, e.g. "playlist_group_filter_7".
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
