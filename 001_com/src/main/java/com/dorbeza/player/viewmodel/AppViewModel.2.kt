package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val deviceIdentity = ServiceLocator.deviceIdentity
    private val settings = ServiceLocator.appSettings
    private val recordingRepository = ServiceLocator.recordingRepository
    /**
     * Only emissions matter here; the value is never read, and a change forces recommendedMovies
     * to recompute.
     */
    private val recommendationTick = MutableStateFlow(0)

    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState
    private val _recordingSettings = MutableStateFlow(RecordingSettings())

    init {
        // Seed the UI state with the device identity and the persisted preferences.
        val mac = runCatching { deviceIdentity.macAddress() }.getOrDefault("02:00:00:00:00:00")
        val trialStart = ensureTrialStartedAt()
        // Boolean preferences are stored as longs, with 1 meaning true.
        val savedActivated = settings.getLong("app_activated", 0L) == 1L
        val savedActivatedAt = settings.getLong("activated_at", 0L)
        _uiState.value = _uiState.value.copy(
            autoPlayLastChannel = settings.getLong("auto_play_last_channel", 1L) == 1L,
            externalPlayerForVod = settings.getLong("external_player_for_vod", 0L) == 1L,
            macAddress = mac,
            trialStartedAt = trialStart,
            activated = savedActivated,
            activatedAt = savedActivatedAt
        )
        // Recording settings keep their defaults until this load finishes.
        viewModelScope.launch {
            _recordingSettings.value = recordingRepository.settings()
        }
        refreshTrialState()
        backend.registerDevice(mac, "1.9.3")
        startPortalHeartbeat()
        startEpgAutoRefresh()
        // One-off maintenance jobs, each guarded by a persisted marker so it runs only once.
        viewModelScope.launch(Dispatchers.IO) {
            // The maintenance jobs wait five seconds before starting.
            delay(5_000)
            val classifiedVersion = settings.getLong("content_classification_version", 0L)
            // The marker is written even if the repair throws, so a failing repair is not retried.
            if (classifiedVersion < 5L) {
                runCatching { repository.repairContentClassification() }
                settings.putLong("content_classification_version", 5L)
            }
            // Unlike the classification marker, this one is written only when the refresh reports
            // success, so a failed or false recovery is retried on every launch.
            if (settings.getLong("xtream_catalog_recovery_158_3", 0L) >= 1L) return@launch
            val recovered = runCatching { repository.refreshXtreamPlaylistsForCatalogRecovery() }.getOrDefault(false)
            if (recovered) {
                settings.putLong("xtream_catalog_recovery_158_3", 1L)
            }
        }
    }

    /**
     * Properties and init blocks run in source order, so this must stay above the second init
     * block, which reads playlists.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = repository.observePlaylists().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )

    init {
        // Restore playlists from the backup when the database is empty, otherwise refresh the backup.
        viewModelScope.launch {
            // first() takes a single snapshot of the database, not the stateIn value, which would
            // still be the empty initial list.
            val dbPlaylists = withContext(Dispatchers.IO) { repository.observePlaylists().first() }
            if (dbPlaylists.isEmpty()) {
                restorePlaylistsFromBackup()
            } else {
                savePlaylistAndFavouriteBackup(dbPlaylists)
            }
        }
        viewModelScope.launch {
            // This collector keeps playlists subscribed for as long as the view model lives. The
            // empty initial value is skipped, so it never overwrites a backup.
            playlists.collect { localPlaylists ->
                if (localPlaylists.isNotEmpty()) savePlaylistAndFavouriteBackup(localPlaylists)
            }
        }
    }

    val recent: StateFlow<List<RecentStreamEntity>> = repository.observeRecent().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )

    val groupCounts: StateFlow<Map<String, Int>> = uiState
        .map { it.searchQuery }
        .flatMapLatest { query ->
            when {
                query.isBlank() -> repository.observeCategoryCounts()
                else -> repository.observeSearchCategoryCounts(query)
            }
        }
        .map { rows -> rows.associate { it.category to it.count } }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyMap()
        )

    val favouriteCount: StateFlow<Int> = uiState
        .map { it.searchQuery to it.externalPlayerForVod }
        .flatMapLatest { (query, externalVod) ->
            when {
                query.isBlank() -> repository.observePlaylists().flatMapLatest { playlists ->
                    val ids = playlists.filterNot { externalVod && it.type in setOf("xtream_vod", "xtream_series") }.map { it.id }
                    repository.observeFavouriteChannelsByPlaylists(ids).map { rows -> rows.size }
                }
                else -> repository.observePlaylists().flatMapLatest { playlists ->
                    val ids = playlists.filterNot { externalVod && it.type in setOf("xtream_vod", "xtream_series") }.map { it.id }
                    repository.observeFavouriteSearchResultCountsByPlaylists(ids, query).map { categories ->
                        categories.values.sum()
                    }
                }
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = 0
        )

    val groups: StateFlow<List<String>> = uiState
        .flatMapLatest { state ->
            val query = state.searchQuery
            val externalVod = state.externalPlayerForVod
            when {
                query.isBlank() -> repository.observePlaylists().flatMapLatest { playlists ->
                    val ids = playlists.filterNot { externalVod && it.type in setOf("xtream_vod", "xtream_series") }.map { it.id }
                    repository.observeFavouriteCategoriesByPlaylists(ids).map { categories ->
                        val hasFavourites = categories.any { it.category == "Favourites" }
                        // "All" always comes first, and "Favourites" appears only when some
                        // favourite exists. Duplicate "Favourites" rows from the query are
                        // dropped.
                        buildList {
                            add("All")
                            if (hasFavourites) add("Favourites")
                            addAll(categories.filterNot { it.category == "Favourites" }.map { it.category })
                        }
                    }
                }
                else -> repository.observePlaylists().flatMapLatest { playlists ->
                    val ids = playlists.filterNot { externalVod && it.type in setOf("xtream_vod", "xtream_series") }.map { it.id }
                    // While searching, "Favourites" is always listed, even with no matching
                    // favourites.
                    repository.observeFavouriteSearchResultCountsByPlaylists(ids, query).map { counts ->
                        listOf("All", "Favourites") + counts.keys.filterNot { it == "Favourites" }
                    }
                }
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = listOf("All", "Favourites")
        )

    val channels: StateFlow<List<ChannelFavouriteRow>> = uiState
        .flatMapLatest { state ->
            when {
                state.searchQuery.isBlank() -> repository.observePlaylists().flatMapLatest { playlists ->
                    val ids = playlists.filterNot { state.externalPlayerForVod && it.type in setOf("xtream_vod", "xtream_series") }.map { it.id }
                    // "Favourites" is a pseudo-group served by the favourites query, not a stored
                    // category.
                    if (state.selectedGroup == "Favourites") repository.observeFavouriteChannelsByPlaylists(ids) else repository.observeChannelsByPlaylists(ids, state.selectedGroup)
                }
                else -> repository.observePlaylists().flatMapLatest { playlists ->
                    val ids = playlists.filterNot { state.externalPlayerForVod && it.type in setOf("xtream_vod", "xtream_series") }.map { it.id }
                    repository.searchChannelsByPlaylists(ids, state.searchQuery, state.selectedGroup)
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This is null when the selected id is not in the current filtered channel list.
     */
    val selectedChannel = combine(channels, uiState) { values, state ->
        values.firstOrNull { it.channel.id == state.selectedChannelId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Fallback: the first 30 VOD rows by numeric channel number, with non-numeric numbers last;
     * "12", "3", "abc" sort as 3, 12, abc. It is used only while observeRecommendedFilms emits an
     * empty list.
     */
    val recommendedMovies = combine(channels, recommendationTick) { values, _ ->
        values.filter { it.playlist.type == "xtream_vod" }
            .sortedBy { it.channel.number.toLongOrNull() ?: Long.MAX_VALUE }
            .take(30)
    }.flatMapLatest { fallback ->
        repository.observeRecommendedFilms().map { recommended ->
            recommended.ifEmpty { fallback }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val miniPlayerChannel = uiState
        .map { Triple(it.selectedMoviePlaylistId, it.selectedChannelId, it.recommendedMovieId) }
        .flatMapLatest { (playlistId, selectedChannelId, recommendedMovieId) ->
            when {
                // The mini player shows a recommended movie only when a movie playlist is chosen
                // and no channel is selected.
                playlistId == null -> flowOf(null)
                selectedChannelId != null -> flowOf(null)
                recommendedMovieId != null -> repository.observeChannelById(recommendedMovieId, playlistId)
                else -> flowOf(null)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val selectedProgrammes = uiState
        .map { it.selectedChannelId }
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else repository.observeProgrammes(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    companion object {
        private fun groupFilterKey(playlistId: Long) = "playlist_group_filter_$playlistId"
    }
}
