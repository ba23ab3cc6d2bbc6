/*
 * Holds the app's screen state in one MutableStateFlow and turns user actions into repository,
 * settings and backend calls. Playlist-scoped flows (groups, counts, channels, programmes,
 * recommendations) are built by switching to the repository query for whichever playlist id the
 * state currently holds. Actions that do work on a coroutine go through launchLoading, which
 * raises and clears a loading flag and turns failures into a message. Playback progress for movies
 * and series is kept in the settings store under hashed keys derived from the stream URL and from
 * a normalized title and group, and is read back by taking whichever key was updated last. A
 * portal heartbeat polls every three seconds, feeds the entitlement manager and may load a
 * playlist the portal has pushed.
 */
package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.metadata.VodMetadataLookup
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.playback.LastPlayedChannelState
import com.dorbeza.player.data.playback.LastPlayedChannelStore
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.data.repository.TasteGenomeEngine
import com.dorbeza.player.ui.player.nextSeriesEpisode
import com.dorbeza.player.ui.theme.ThemeMode
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.PlatformServices
import com.dorbeza.player.util.ServiceLocator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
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
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Opted in because several of the flows below use flatMapLatest. All dependencies are taken from
 * ServiceLocator when the view model is constructed, so ServiceLocator must be set up before the
 * first instance is created.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel : ViewModel() {
    /**
     * The repository is public because screens also call it directly; everything here reads and
     * writes through the same instance.
     */
    val repository = ServiceLocator.streamRepository
    val backend: BackendServices = ServiceLocator.backendServices
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    val settings: AppSettings = ServiceLocator.appSettings
    val platformServices: PlatformServices = ServiceLocator.platformServices
    val mooreMetrics: MooreMetricsRepository = ServiceLocator.mooreMetrics
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository
    /**
     * Wraps the same settings store that the rest of this class uses, so the last played live
     * channel survives restarts; it is written by rememberLastPlayedLiveChannel and read by
     * restoreLastPlayedChannel.
     */
    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)
    /**
     * A counter with no meaning of its own. Each increment makes recommendedMovies recompute, so a
     * new favourite or an engagement refreshes the recommendations.
     */
    val recommendationTick = MutableStateFlow(0)

    /**
     * The single source for screen state. Every change is made with copy() on the current value,
     * which replaces the whole state object so that collectors see a new emission.
     */
    val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState
    /**
     * Eagerly keeps the playlist list live for the whole view model lifetime, so playlists.value
     * is current in synchronous checks such as canOpenPlaylist and openFirstPlaylistIfNeeded.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = repository.observePlaylists().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Derived anew on each access from the UI state. Every flow below that is built from it
     * follows the same field of the current state.
     */
    private val activePlaylistId: Flow<Long?>
        get() = uiState.map { it.activePlaylistId }

    val recent: StateFlow<List<RecentStreamEntity>> = repository.observeRecent().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Switches to the count query of the newly active playlist and cancels the old one. With no
     * active playlist it holds an empty map, and setPlaylistGroupFilter reads its keys to decide
     * whether every group has been selected.
     */
    val groupCounts: StateFlow<Map<String, Int>> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(emptyMap()) else repository.observeCategoryCounts(id)
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Counts live favourites in the active playlist and is 0 when no playlist is active.
     */
    val favouriteCount: StateFlow<Int> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(0) else repository.observeLiveFavouriteCount(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val groups: StateFlow<List<String>> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(emptyList()) else repository.observeGroups(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Wraps each stream of the active playlist in a row with the favourite flag set to false.
     * moveFavourite and playAdjacentInCurrentGroup read this list's current value, so its order
     * sets the neighbours and swap targets.
     */
    val channels: StateFlow<List<ChannelFavouriteRow>> = activePlaylistId.flatMapLatest { id ->
        if (id == null) kotlinx.coroutines.flow.flowOf(emptyList()) else repository.observeStreams(id).map { streams ->
            streams.map { ChannelFavouriteRow(it, false) }
        }
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * WhileSubscribed(5000) keeps the recording query running for five seconds after the last
     * collector leaves, so a quick screen change does not restart it; until the first emission the
     * value is an empty list.
     */
    val recordingJobs: StateFlow<List<RecordingJob>> = recordingRepository.observeJobs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    val recordingRules: StateFlow<List<RecordingRule>> = recordingRepository.observeRules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())
    /**
     * Starts with default settings and is overwritten by the stored settings once the launch in
     * init completes, so early readers may briefly see the defaults.
     */
    val mutableRecordingSettings = MutableStateFlow(RecordingSettings())

    val recordingSettings: StateFlow<RecordingSettings> = mutableRecordingSettings

    /**
     * Re-resolved whenever either the channel list or the UI state changes. It is null when no
     * channel is selected or when the selected id is not in the active playlist's list.
     */
    val selectedChannel = combine(channels, uiState) { values, state ->
        values.firstOrNull { it.channel.id == state.selectedChannelId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Follows the selected channel id and switches the programme query when it changes; with no
     * selection it is an empty list.
     */
    val selectedProgrammes = uiState
        .map { it.selectedChannelId }
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else repository.observeProgrammes(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Records which playlist prefetchEpgSilently has already started for, so repeated calls for
     * the same playlist do nothing.
     */
    private var epgPrefetchedForPlaylist: Long? = null

    /**
     * The fallback holds at most 30 rows of type "xtream_vod", ordered by numeric channel number,
     * with numbers that do not parse placed last. For example numbers "12", "3" and "abc" order as
     * 3, 12, abc. The repository's recommended films are used whenever that list is not empty.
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
    /**
     * Resolves a channel for the mini player only from the recommended movie id, and only while a
     * movie playlist is set and no channel is selected.
     */
    val miniPlayerChannel = uiState
        .map { Triple(it.selectedMoviePlaylistId, it.selectedChannelId, it.recommendedMovieId) }
        .flatMapLatest { (playlistId, selectedChannelId, recommendedMovieId) ->
            when {
                // Checked in order: without a playlist, or while a channel is selected, the result
                // is null even if a recommended movie id is present.
                playlistId == null -> flowOf(null)
                selectedChannelId != null -> flowOf(null)
                recommendedMovieId != null -> repository.observeChannelById(recommendedMovieId, playlistId)
                else -> flowOf(null)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Together with the last handled request key, this stops the three-second heartbeat from
     * starting a second portal playlist load while one is running or repeating one that is already
     * done.
     */
    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null
    private var serverTrialDaysRemaining: Int? = null
    /**
     * Playlists for which series discovery has been started during this view model's lifetime;
     * Set.add returning false marks a repeat.
     */
    private val seriesDiscoveryAttempted = mutableSetOf<Long>()
    private val guideEpgSemaphore = Semaphore(4)
    private val guideEpgLoads = mutableSetOf<String>()

    private val _uiState = MutableStateFlow(AppUiState())

    private val _recordingSettings = MutableStateFlow(RecordingSettings())

    /**
     * Kotlin runs the init blocks in the order they appear, so state is seeded and the heartbeat
     * started before the backup logic in the second block runs.
     */
    init {
        // Seed the UI state with the device identity and the persisted preferences.
        val mac = runCatching { deviceIdentity.macAddress() }.getOrDefault("02:00:00:00:00:00")
        // Also fixes the trial policy on first run; see ensureTrialStartedAt.
        val trialStart = ensureTrialStartedAt()
        val savedActivated = settings.getLong("app_activated", 0L) == 1L
        val savedActivatedAt = settings.getLong("activated_at", 0L)
        mutableUiState.value = mutableUiState.value.copy(
            autoPlayLastChannel = settings.getLong("auto_play_last_channel", 1L) == 1L,
            externalPlayerForVod = settings.getLong("external_player_for_vod", 0L) == 1L,
            macAddress = mac,
            trialStartedAt = trialStart,
            activated = savedActivated,
            activatedAt = savedActivatedAt
        )
        // Loads the stored recording settings without blocking construction.
        viewModelScope.launch {
            mutableRecordingSettings.value = recordingRepository.settings()
        }
        // Must follow the copy above so that the entitlement snapshot is merged into the seeded
        // state and not overwritten by it.
        refreshTrialState()
        backend.registerDevice(mac, "1.9.3")
        startPortalHeartbeat()
        startEpgAutoRefresh()
        // One-off maintenance jobs, each guarded by a persisted marker so it runs only once.
        viewModelScope.launch(Dispatchers.IO) {
            // The five-second delay keeps these one-off repairs away from startup work. Each step
            // writes its marker only after it has run, and the recovery marker only when the
            // recovery reports success, so a failed recovery is tried again on the next launch.
            delay(5_000)
            val classifiedVersion = settings.getLong("content_classification_version", 0L)
            if (classifiedVersion < 5L) {
                runCatching { repository.repairContentClassification() }
                settings.putLong("content_classification_version", 5L)
            }
            // Once the recovery marker is set, the recovery step is skipped for good; the
            // classification step above has its own marker.
            if (settings.getLong("xtream_catalog_recovery_158_3", 0L) >= 1L) return@launch
            val recovered = runCatching { repository.refreshXtreamPlaylistsForCatalogRecovery() }.getOrDefault(false)
            if (recovered) {
                settings.putLong("xtream_catalog_recovery_158_3", 1L)
            }
        }
    }

    init {
        // Restore playlists from the backup when the database is empty, otherwise refresh the backup.
        viewModelScope.launch {
            // Reads a single snapshot from the database on IO rather than playlists.value, which
            // is still the empty initial value this early and would always look empty.
            val dbPlaylists = withContext(Dispatchers.IO) { repository.observePlaylists().first() }
            if (dbPlaylists.isEmpty()) {
                restorePlaylistsFromBackup()
            } else {
                savePlaylistAndFavouriteBackup(dbPlaylists)
            }
        }
        // Rewrites the backup whenever the playlist list changes. An empty list is skipped so that
        // the stored backup is never replaced with nothing.
        viewModelScope.launch {
            playlists.collect { localPlaylists ->
                if (localPlaylists.isNotEmpty()) savePlaylistAndFavouriteBackup(localPlaylists)
            }
        }
    }

    /**
     * Prefetches the EPG of the selected playlist in the background on the IO thread,
     * at most once per selected playlist. Errors are ignored.
     */
    fun prefetchEpgSilently() {
        // Does nothing without a selected playlist.
        val pid = uiState.value.selectedPlaylistId ?: return
        if (epgPrefetchedForPlaylist == pid) return
        // The marker is set before the launch, so a failing prefetch still counts as done and is
        // not retried for that playlist.
        epgPrefetchedForPlaylist = pid
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.prefetchPlaylistEpg(pid, uiState.value.userAgent) } catch (_: Exception) {}
        }
    }

    /** Auto-refresh EPG every 6 hours while playlist is active. */
    private fun startEpgAutoRefresh() {
        // Loops until viewModelScope is cancelled. The first refresh happens six hours after
        // start, that is 21,600,000 ms, not at once.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                kotlinx.coroutines.delay(6 * 60 * 60 * 1000L) // 6 hours
                // Without a selected playlist this cycle is skipped and the loop waits another six
                // hours.
                val pid = uiState.value.selectedPlaylistId ?: continue
                try { repository.prefetchPlaylistEpg(pid, uiState.value.userAgent) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Writes the playlist rows and the favourite URLs into settings so that
     * restorePlaylistsFromBackup can rebuild them after the database is cleared.
     */
    private suspend fun savePlaylistAndFavouriteBackup(localPlaylists: List<PlaylistEntity>) {
        // Only back up URL and direct playlists, skipping portal sources
        val rows = localPlaylists
            .filter {
                (it.sourceType == PlaylistSourceType.URL || it.sourceType == PlaylistSourceType.DIRECT) &&
                    !it.source.startsWith("portal:", ignoreCase = true)
            }
            .map { it.name + "\t" + it.source + "\t" + (it.epgUrl ?: "") + "\t" + (it.pin ?: "") }
            .toSet()
        // Each row is "name<TAB>source<TAB>epgUrl<TAB>pin", with an empty field for a missing EPG
        // URL or PIN; toSet drops identical rows.
        settings.putStringSet("playlist_backup", rows)
        // Also back up favourites
        withContext(Dispatchers.IO) {
            val favUrls = repository.getAllFavouriteStreamUrls()
            // Favourites are written only when there are some, so an empty result leaves an
            // earlier favourite backup in place.
            if (favUrls.isNotEmpty()) settings.putStringSet("favourite_backup", favUrls)
        }
    }

    // Each backup entry is tab-separated: name, source (URL or "portal:<mac>"), EPG URL, PIN.
    private suspend fun restorePlaylistsFromBackup() {
        // Does nothing when there is no backup, which leaves a fresh install with an empty
        // library.
        val backupSet = settings.getStringSet("playlist_backup", emptySet())
        if (backupSet.isEmpty()) return
        val favouriteBackup = settings.getStringSet("favourite_backup", emptySet())
        _uiState.value = _uiState.value.copy(
            isImporting = true,
            importMessage = "Restoring playlists… (first launch may take a few minutes)",
        )
        // Counts only entries whose whole runCatching block finished, so one failing entry does
        // not stop the rest and is not counted.
        var restored = 0
        backupSet.forEach { entry ->
            val parts = entry.split('\t')
            // Entries with fewer than two fields or a blank source are ignored. A blank name falls
            // back to "Playlist", and a blank EPG URL or PIN becomes null.
            if (parts.size >= 2 && parts[1].isNotBlank()) {
                // Portal entries are synced by the text after "portal:". Any other entry is added
                // again from its URL with the saved name, EPG URL and PIN.
                runCatching {
                    val playlistId = when {
                        parts[1].startsWith("portal:", ignoreCase = true) ->
                            repository.syncPortalPlaylist(parts[1].removePrefix("portal:"))
                        else -> repository.addPlaylistFromUrl(
                            name = parts[0].ifBlank { "Playlist" },
                            sourceUrl = parts[1],
                            epgUrl = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                            pin = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                        )
                    }
                    // Favourites are restored only for a positive playlist id, so a null or -1
                    // result from a portal sync skips this step.
                    if (!favouriteBackup.isNullOrEmpty() && playlistId != null && playlistId > 0) {
                        repository.restoreFavouritesForPlaylist(playlistId, favouriteBackup)
                    }
                    restored++
                }
            }
        }
        // The import flag is always cleared when the loop ends; the success message appears only
        // when at least one entry was restored.
        _uiState.value = _uiState.value.copy(
            isImporting = false,
            importMessage = if (restored > 0) "Playlists restored" else null,
        )
    }

    /**
     * Blocked while the app is locked; requireUnlocked sets the error message in that case.
     */
    fun selectPlaylist(id: Long) {
        if (!requireUnlocked()) return
        selectPlaylistFromLocal(id, notifyBackend = true)
    }

    /**
     * Switching playlists loads its saved group filter, resets the group to "All", clears the
     * search and stores the id as the last playlist. The backend is told only when notifyBackend
     * is true.
     */
    private fun selectPlaylistFromLocal(id: Long, notifyBackend: Boolean) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedPlaylistId = id,
            selectedGroups = selectedGroupsForPlaylist(id),
            selectedGroup = "All",
            query = "",
        )
        settings.putLong("last_playlist_id", id)
        if (notifyBackend) {
            backend.playlistOpened(playlists.value.firstOrNull { it.id == id })
        }
    }

    /**
     * Tries, in order, the playlist already selected, the last stored playlist and then the first
     * known playlist. It returns false when the app is locked or there are no playlists at all.
     */
    fun openFirstPlaylistIfNeeded(): Boolean {
        if (!requireUnlocked()) return false
        // canOpenPlaylist accepts only ids present in playlists.value, so a stored id for a
        // deleted playlist falls through to the next choice.
        val current = _uiState.value.selectedPlaylistId
        if (current != null && canOpenPlaylist(current)) return true
        val lastId = lastPlaylistId()
        if (lastId != null && canOpenPlaylist(lastId)) {
            selectPlaylist(lastId)
            return true
        }
        val first = playlists.value.firstOrNull() ?: return false
        selectPlaylist(first.id)
        return true
    }

    /**
     * Opens a playlist first if needed; when none can be opened the section does not change.
     */
    fun showContentSection(section: ContentSection) {
        if (!openFirstPlaylistIfNeeded()) return
        _uiState.value = _uiState.value.copy(
            selectedGroup = "All",
            query = "",
            selectedSeriesId = null,
            activeContentSection = section,
        )
    }

    /**
     * Runs at most once per playlist id. The result is only logged, and a failure counts as not
     * found.
     */
    fun discoverShowsIfMissing() {
        val playlistId = mutableUiState.value.selectedPlaylistId ?: return
        if (!seriesDiscoveryAttempted.add(playlistId)) return
        viewModelScope.launch(Dispatchers.IO) {
            // The MAC held in the state is used, and the device's own MAC when that is blank.
            val mac = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            val found = runCatching { repository.discoverMissingPortalSeries(playlistId, mac) }.getOrDefault(false)
            println("DorbeZaShows: discovery completed found=$found")
        }
    }

    /**
     * Passes the repository flow straight through.
     */
    fun observePlaylistGroupCounts(playlistId: Long) =
        repository.observeGroupCounts(playlistId)

    fun observePlaylistGroupCountsByType(playlistId: Long, contentType: ChannelContentType) =
        repository.observeGroupCounts(playlistId, contentType)

    fun observePlaylistContentPreview(playlistId: Long, contentType: ChannelContentType, limit: Int = 12) =
        repository.observeContentPreview(playlistId, contentType, limit)


    /**
     * Pass-throughs to the repository for a channel's programmes, either all of them or those
     * between the two times in milliseconds.
     */
    fun observeProgrammes(channel: ChannelFavouriteRow) = repository.observeProgrammes(channel)

    fun observeProgrammesWindow(channel: ChannelFavouriteRow, startMillis: Long, stopMillis: Long) =
        repository.observeProgrammesWindow(channel, startMillis, stopMillis)

    /**
     * Starts the load on IO and returns at once; callers observe the programmes through
     * observeProgrammesWindow.
     */
    fun ensureGuideEpg(channel: ChannelFavouriteRow, windowStartMillis: Long, windowStopMillis: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.ensureProgrammesLoadedForWindow(channel, windowStartMillis, windowStopMillis)
        }
    }

    /**
     * Precise scheduling access is asked for first. If it is refused, no job is created and the
     * user is told to select Record again once the permission is granted.
     */
    fun scheduleRecording(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, recordSeries: Boolean = false) {
        launchLoading {
            if (!ServiceLocator.recordingScheduler.requestPreciseSchedulingAccess()) {
                mutableUiState.value = mutableUiState.value.copy(
                    message = "Allow Alarms & reminders, then select Record again for precise scheduling",
                )
                return@launchLoading
            }
            val job = recordingRepository.createJob(channel, programme, recordSeries)
            // The job is stored before its alarm is set, and it is scheduled at its effective
            // start time rather than the programme's listed start.
            ServiceLocator.recordingScheduler.schedule(job.id, job.effectiveStartMillis)
            mutableUiState.value = mutableUiState.value.copy(
                message = if (recordSeries) "Series recording scheduled" else "Recording scheduled",
            )
        }
    }

    /**
     * Hands the job and the shared canceller to cancelRecordingJob.
     */
    fun cancelRecording(job: RecordingJob) {
        viewModelScope.launch {
            cancelRecordingJob(job, ServiceLocator.recordingJobCanceller)
        }
    }

    fun deleteRecording(job: RecordingJob) {
        viewModelScope.launch { recordingRepository.delete(job.id) }
    }

    fun deleteRecordingRule(rule: RecordingRule) {
        viewModelScope.launch { recordingRepository.deleteRule(rule.id) }
    }

    /**
     * When no picker is registered the safe call yields null and opened becomes false. Otherwise
     * the picker's own return value decides whether the "not available" message is shown.
     */
    fun chooseRecordingDirectory() {
        val opened = ServiceLocator.recordingDirectoryPicker?.pickRecordingDirectory { uri ->
            viewModelScope.launch {
                // The choice is stored before the in-memory copy is updated, so the flow never
                // shows a folder that has not been persisted.
                recordingRepository.updateSettings(mutableRecordingSettings.value.copy(directoryUri = uri))
                mutableRecordingSettings.value = mutableRecordingSettings.value.copy(directoryUri = uri)
                showMessage("Recording folder updated")
            }
        } ?: false
        if (!opened) showMessage("A recording folder picker is not available on this device")
    }

    /**
     * Persists the settings first and publishes them only after the write returns.
     */
    fun updateRecordingSettings(updated: RecordingSettings) {
        viewModelScope.launch {
            recordingRepository.updateSettings(updated)
            mutableRecordingSettings.value = updated
        }
    }

    /**
     * Plays a finished or in-progress recording file in the normal player as a movie item flagged
     * as a recording.
     */
    fun playRecording(job: RecordingJob) {
        if (!requireUnlocked()) return
        // The regex removes a ".part" that sits directly before the last extension, in any case;
        // for example "show.part.ts" becomes "show.ts". With no output URI a message is shown and
        // nothing plays.
        val playableUri =
            job.outputUri?.replace(Regex("(?i)\\.part(?=\\.[a-z0-9]+$)"), "")
                ?: run {
                    showMessage("Recording file is unavailable")
                    return
                }
        mutableUiState.value = mutableUiState.value.copy(
            message = null,
            activePlayer = PlayerItem(
                id = job.id,
                title = job.title,
                streamUrl = playableUri,
                groupTitle = "Recordings",
                contentType = com.dorbeza.player.data.model.ChannelContentType.MOVIE,
                providerId = "recording_${job.id}",
                isRecording = true,
            ),
        )
    }

    /**
     * An empty set means no filter has been saved for the playlist.
     */
    fun selectedGroupsForPlaylist(playlistId: Long): Set<String> =
        settings.getStringSet(groupFilterKey(playlistId), emptySet())

    /**
     * Adds or removes one group and stores the result through setPlaylistGroupFilter, so the
     * all-groups collapse applies here too.
     */
    fun setPlaylistGroupSelected(playlistId: Long, group: String, selected: Boolean) {
        val current = selectedGroupsForPlaylist(playlistId).toMutableSet()
        if (selected) current.add(group) else current.remove(group)
        setPlaylistGroupFilter(playlistId, current)
    }

    /**
     * Names are trimmed and blanks dropped. For example, when groupCounts knows "News" and "Sport"
     * and the input is {" News ", "Sport"}, every known key is covered and the stored value
     * becomes the single all-groups marker.
     */
    fun setPlaylistGroupFilter(playlistId: Long, groups: Set<String>) {
        // The known groups come from the active playlist's counts, so for any other playlist the
        // comparison uses the wrong set or an empty one; when that set is empty the collapse never
        // happens.
        val allKnownGroupKeys = groupCounts.value.keys.map { normalizedGroupKey(it) }.toSet()
        val incoming = groups.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        val incomingKeys = incoming
            .filterNot { it == "__DORBEZA_ALL_GROUPS__" }
            .map { normalizedGroupKey(it) }
            .toSet()
        // Selecting every known group is stored as the "all groups" marker.
        val updated = when {
            // The marker in the input wins over every other entry.
            incoming.contains("__DORBEZA_ALL_GROUPS__") -> setOf("__DORBEZA_ALL_GROUPS__")
            allKnownGroupKeys.isNotEmpty() && incomingKeys.containsAll(allKnownGroupKeys) ->
                setOf("__DORBEZA_ALL_GROUPS__")
            else -> incoming
        }
        // The filter is always persisted, but the on-screen state changes only when the playlist
        // is the selected one.
        settings.putStringSet(groupFilterKey(playlistId), updated)
        if (mutableUiState.value.selectedPlaylistId == playlistId) {
            val selectedGroup = mutableUiState.value.selectedGroup
            // The current group is reset to "All" only when a real filter exists that excludes it
            // and the group is neither "All" nor "Favourites".
            val allPlaylistGroupsSelected = updated.contains("__DORBEZA_ALL_GROUPS__")
            mutableUiState.value = mutableUiState.value.copy(
                playlistGroupFilter = updated,
                selectedGroup = if (
                    !allPlaylistGroupsSelected &&
                    updated.isNotEmpty() &&
                    !updated.contains(selectedGroup) &&
                    !setOf("All", "Favourites").contains(selectedGroup)
                ) {
                    "All"
                } else {
                    selectedGroup
                },
            )
        }
    }

    /**
     * Stored ids of 0 or below read as "no last playlist"; 0 is also the default when nothing is
     * stored.
     */
    fun lastPlaylistId(): Long? = settings.getLong("last_playlist_id", 0L).takeIf { it > 0L }

    /**
     * Reopens the last live channel in its playlist, section and group. It returns false when the
     * app is locked, nothing is stored, or the channel cannot be restored.
     */
    suspend fun restoreLastPlayedChannel(): Boolean {
        if (!requireUnlocked()) return false
        val target = lastPlayedChannelStore.load() ?: return false
        // A stored channel that no longer exists is forgotten so the next launch does not try it
        // again.
        val channel = repository.observeChannelById(target.channelId).first() ?: run {
            lastPlayedChannelStore.clear()
            return false
        }
        // A channel that has moved to another playlist or is no longer live is also forgotten.
        if (channel.playlistId != target.playlistId || channel.contentType != ChannelContentType.LIVE) {
            lastPlayedChannelStore.clear()
            return false
        }
        // Here the stored target is kept, because the playlist may simply not be loaded yet.
        if (!canOpenPlaylist(channel.playlistId)) return false
        selectPlaylistFromLocal(channel.playlistId, notifyBackend = true)
        // Both the selected and the playing id are set to the channel, and any old playback error
        // is cleared.
        mutableUiState.value = mutableUiState.value.copy(
            contentSection = livePlaybackSection(target),
            selectedGroup = playbackGroup(channel, target),
            query = "",
            playbackError = null,
            selectedChannelId = channel.id,
            playingChannelId = channel.id,
        )
        return true
    }

    /**
     * Only the stored text "SPORT" gives the sport section; anything else, including a null
     * target, gives live.
     */
    private fun livePlaybackSection(target: LastPlayedChannelState?): ContentSection =
        if (target?.contentSection == "SPORT") ContentSection.SPORT else ContentSection.LIVE

    /**
     * For example, a stored group "favourites" with the channel still a favourite gives
     * "Favourites"; the same group with the favourite removed falls back to the channel's own
     * group, or "All" when that is blank.
     */
    private fun playbackGroup(channel: ChannelFavouriteRow, target: LastPlayedChannelState?): String =
        when {
            target?.selectedGroup.equals("Favourites", ignoreCase = true) && channel.isFavourite -> "Favourites"
            target?.selectedGroup.equals("All", ignoreCase = true) -> "All"
            else -> channel.groupTitle?.takeIf { it.isNotBlank() } ?: "All"
        }

    /**
     * True only for ids in the current in-memory playlist list.
     */
    fun canOpenPlaylist(id: Long): Boolean =
        playlists.value.any { it.id == id }

    /**
     * Clearing the search is always allowed at once. A non-blank query is applied only after the
     * entitlement manager agrees to start a search session, so it shows up asynchronously or not
     * at all.
     */
    fun setQuery(query: String) {
        if (query.isBlank()) {
            mutableUiState.value = mutableUiState.value.copy(query = query)
            return
        }
        viewModelScope.launch {
            if (ServiceLocator.entitlements.beginSession(PremiumFeature.SEARCH)) {
                mutableUiState.value = mutableUiState.value.copy(query = query)
            }
        }
    }

    /**
     * Switching to "Favourites" in any case also clears the search; other groups keep the current
     * query.
     */
    fun setGroup(group: String) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedGroup = group,
            query = if (group.equals("Favourites", ignoreCase = true)) "" else mutableUiState.value.query,
        )
    }

    fun selectChannel(row: ChannelFavouriteRow) {
        mutableUiState.value = mutableUiState.value.copy(selectedChannelId = row.id)
    }

    /**
     * Selects the row at once and reloads its guide in the background; a failure is ignored.
     */
    fun previewGuideChannel(row: ChannelFavouriteRow) {
        mutableUiState.value = mutableUiState.value.copy(selectedChannelId = row.id)
        viewModelScope.launch {
            runCatching {
                repository.reloadChannelEpg(
                    row,
                    mutableUiState.value.userAgent,
                )
            }
        }
    }

    /**
     * Opens a channel in the mini player and clears any full-screen channel. It is remembered
     * first, which only has an effect for live channels.
     */
    fun playInMini(row: ChannelFavouriteRow) {
        rememberLastPlayedLiveChannel(row)
        _uiState.value = _uiState.value.copy(
            fullscreenChannelId = null,
            initialLiveChannelId = row.id,
            miniPlayerChannelId = row.id
        )
        // The backend is told about the start before the guide reload, and each later step has its
        // own runCatching, so a failed guide reload does not stop the recent-list update.
        viewModelScope.launch {
            backend.playbackStarted(row.name, row.groupTitle, false)
            // Refresh this channel's guide; a failure here is ignored.
            runCatching {
                repository.reloadChannelEpg(row, _uiState.value.userAgent)
            }
            // The row is copied field by field into a ChannelEntity for the recent list; a failure
            // is only logged.
            runCatching {
                repository.recordRecent(
                    ChannelEntity(
                        id = row.id,
                        playlistId = row.playlistId,
                        name = row.name,
                        streamUrl = row.streamUrl,
                        logoUrl = row.logoUrl,
                        groupTitle = row.groupTitle,
                        tvgId = row.tvgId,
                        tvgName = row.tvgName,
                        contentType = row.contentType
                    )
                )
            }
                .onFailure { error -> println("Recent-channel update skipped: ${error.message.orEmpty()}") }
        }
    }

    /**
     * Reloads the mini player channel's guide first and reloads the whole playlist guide only when
     * that gave no programmes. With no playlist selected it does nothing.
     */
    fun reloadEpg() {
        launchLoading {
            val playlistId = _uiState.value.selectedPlaylistId ?: return@launchLoading
            val mini = miniPlayerChannel.value
            // Without a mini player channel this counts as success with 0 programmes, which forces
            // the full playlist reload below.
            val channelResult = if (mini != null) {
                runCatching { repository.reloadChannelEpg(mini, _uiState.value.userAgent, showError = true) }
            } else {
                Result.success(0)
            }
            // A failed channel reload also counts as 0 programmes.
            val channelProgrammes = channelResult.getOrDefault(0)
            // Fall back to reloading the whole playlist guide when the channel gave no programmes.
            if (channelProgrammes <= 0) {
                val fullResult = runCatching { repository.reloadEpg(playlistId, _uiState.value.userAgent) }
                // Only a failed full reload is reported. The channel error is preferred when there
                // is one, and a generic message is used when neither result holds an exception;
                // launchLoading turns the thrown error into a message.
                if (fullResult.isFailure) {
                    throw channelResult.exceptionOrNull()
                        ?: fullResult.exceptionOrNull()
                        ?: IllegalStateException("No EPG data is available for this channel")
                }
            }
            _uiState.value = _uiState.value.copy(message = "EPG reloaded")
        }
    }

    fun setTheme(mode: ThemeMode) {
        _uiState.value = _uiState.value.copy(themeMode = mode)
    }

    /**
     * The setting is stored as 1 or 0 in the long-valued store, the same encoding init reads back.
     */
    fun setAutoPlayLast(enabled: Boolean) {
        settings.putLong("auto_play_last_channel", if (enabled) 1L else 0L)
        _uiState.value = _uiState.value.copy(autoPlayLast = enabled)
    }

    fun setHardwareDecoding(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(useHardwareDecoding = enabled)
    }

    fun setUserAgent(value: String) {
        _uiState.value = _uiState.value.copy(userAgent = value)
    }

    /**
     * Persisted as 1 or 0; playSeriesEpisode checks this flag to hand episodes to an external app.
     */
    fun setExternalPlayerForVod(enabled: Boolean) {
        settings.putLong("external_player_for_vod", if (enabled) 1L else 0L)
        mutableUiState.value = mutableUiState.value.copy(externalPlayerForVod = enabled)
    }

    fun clearMessage() {
        mutableUiState.value = mutableUiState.value.copy(message = null)
    }

    /**
     * Sets the single message slot, replacing any message still shown.
     */
    fun showMessage(message: String) {
        mutableUiState.value = mutableUiState.value.copy(message = message)
    }

    fun clearPortalPlaylistNavigation() {
        _uiState.value = _uiState.value.copy(navigateToPortalPlaylist = false)
    }

    /** Opens the Upload M3U page and shows a notice. */
    fun openUploadM3uPage() {
        // Hands the page address to the platform; the view model does not follow what happens
        // after that.
        platformServices.openUrl("https://m3u-uploads.example/upload-playlist/")
        _uiState.value = _uiState.value.copy(
            message = "Opening Upload M3U page..."
        )
    }

    /**
     * The playlist is chosen from the selected id, then the last stored id, then the first
     * playlist. Portal playlists, or no playlist at all, go through a portal sync; URL playlists
     * are reloaded from their saved details; any other source type fails with a message.
     */
    fun reloadSelectedUrlPlaylist(onDone: (Long) -> Unit = {}) = launchLoading("Loading playlist…") {
        if (!requireUnlocked()) return@launchLoading
        // A null at every step leaves playlist null, which sends the call down the portal path.
        val playlistId = mutableUiState.value.selectedPlaylistId ?: lastPlaylistId() ?: playlists.value.firstOrNull()?.id
        val playlist = playlistId?.let { repository.getPlaylist(it) }
        // Portal playlists, or no playlist at all, are loaded through the portal using the playlist's MAC
        // (or the device MAC when none is stored); other playlists are reloaded from their saved URL.
        val isPortalSelection = playlist?.source?.startsWith("portal:", ignoreCase = true) == true
        if (playlist == null || isPortalSelection) {
            // substringAfter(':') cuts only at the first colon, so the colons inside the MAC are
            // kept; a blank result falls back to the device MAC.
            val playlistMac = playlist?.source
                ?.takeIf { it.startsWith("portal:", ignoreCase = true) }
                ?.substringAfter(':')
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            val mac = playlistMac ?: mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading playlist from portal...")
            val loadedPlaylistId = repository.syncPortalPlaylist(mac)
            // -1 means the portal playlist was deleted
            if (loadedPlaylistId == -1L) {
                mutableUiState.value = mutableUiState.value.copy(
                    selectedPlaylistId = null,
                    loadingMessage = "Portal playlist deleted for $mac",
                    selectedGroup = null,
                    selectedChannel = null
                )
                return@launchLoading
            }
            // A null id means the portal has nothing for this MAC. error() throws, and
            // launchLoading shows its text as the info message.
            if (loadedPlaylistId != null) {
                selectPlaylist(loadedPlaylistId)
                onDone(loadedPlaylistId)
                mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Portal playlist loaded for $mac")
            } else if (playlist != null) {
                mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading playlist from portal...")
                error("No portal playlist assigned to $mac yet")
            } else {
                error("No saved M3U URL, Xtream details or portal playlist is available")
            }
            return@launchLoading
        }
        // Only URL-sourced playlists can be reloaded here; file and direct playlists fail with
        // this message.
        if (playlist.sourceType != PlaylistSourceType.URL) {
            error("Reload Playlist is only available for playlists loaded via an M3U URL or Xtream details.")
        }
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Reloading saved playlist...")
        // The reloaded id may differ from the old one, so the new id is the one selected and
        // handed to onDone.
        val reloadedId = repository.reloadPlaylistFromUrl(playlist.id)
        selectPlaylist(reloadedId)
        onDone(reloadedId)
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Playlist reloaded from saved details")
    }

    /**
     * Errors are swallowed; the playlist list updates through the repository flow.
     */
    fun refreshPlaylistExpirations() {
        viewModelScope.launch {
            runCatching { repository.refreshPlaylistExpirations(playlists.value) }
        }
    }

    /**
     * Success and failure are both shown through the loading message. Because runCatching catches
     * the error here, launchLoading's error path is not reached.
     */
    fun refreshPlaylist(playlist: PlaylistEntity) = launchLoading {
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Refreshing playlist info...")
        runCatching {
            // Portal playlists refresh their metadata by the MAC after "portal:"; other playlists
            // refresh only their expiry information.
            if (playlist.source.startsWith("portal:", ignoreCase = true)) {
                val mac = playlist.source.removePrefix("portal:").trim()
                repository.refreshPortalPlaylistMetadata(playlistId = playlist.id, macAddress = mac)
            } else {
                repository.refreshPlaylistExpirations(listOf(playlist))
            }
        }.onSuccess {
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Playlist info refreshed")
        }.onFailure { error ->
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Refresh failed: ${error.message}")
        }
    }

    /**
     * With silent set, a locked app shows no error and a missing portal playlist shows no message,
     * so callers can use this as a background check.
     */
    fun syncPortal(silent: Boolean = false, onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            if (!requireUnlocked(silent)) return@launchLoading
            // Fall back to the device's own MAC when none is shown in the UI state
            val mac = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            val id = repository.syncPortalPlaylist(mac)
            // The three outcomes are -1 for a removed playlist, null for none assigned, and any
            // other value for a loaded playlist id.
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
                mutableUiState.value = mutableUiState.value.copy(
                    statusMessage = "Portal playlist loaded for $mac"
                )
            } else if (!silent) {
                mutableUiState.value = mutableUiState.value.copy(
                    statusMessage = "No portal playlist assigned to $mac yet"
                )
            }
        }
    }

    /**
     * The add playlist methods share one shape: check the lock, add through the repository, select
     * the new playlist, then call onDone. A thrown error skips the last two steps and appears as
     * the info message.
     */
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

    /**
     * Clears the selection and the stored last id only when they point at the deleted playlist.
     */
    fun deletePlaylist(id: Long) {
        launchLoading {
            repository.deletePlaylist(id)
            if (mutableUiState.value.selectedPlaylistId == id) {
                mutableUiState.value = mutableUiState.value.copy(selectedPlaylistId = null)
            }
            if (lastPlaylistId() == id) {
                settings.remove("last_playlist_id")
            }
        }
    }

    /**
     * Cancels alarms for pending and active recordings before the database is emptied.
     */
    fun deleteAllPlaylists() {
        launchLoading {
            recordingRepository.pendingJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
            recordingRepository.activeJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
            repository.deleteAllPlaylists()
            // The backups are removed as well; otherwise the second init block would restore every
            // playlist on the next launch because the database would be empty.
            settings.remove("playlist_backup")
            settings.remove("favourite_backup")
            mutableUiState.value = mutableUiState.value.copy(
                selectedPlaylistId = null,
                openingPlaylistLabel = null,
                channelsOpenCategoryKey = null,
                channelsOpenCategoryLabel = null,
            )
            settings.remove("last_playlist_id")
        }
    }

    fun clearRecent() {
        launchLoading {
            repository.clearRecent()
        }
    }

    /**
     * row.isFavourite is the state before the toggle. The favourite backup is refreshed on IO
     * after every change.
     */
    fun toggleFavourite(row: ChannelFavouriteRow) {
        viewModelScope.launch {
            repository.setFavourite(
                row,
                mutableUiState.value.selectedPlaylistId,
                !row.isFavourite
            )
            withContext(Dispatchers.IO) {
                backupFavourites()
            }
            // Only a newly added movie or series feeds the taste profile.
            if (row.isFavourite) return@launch
            // Only adding a movie or series goes on to the taste profile; removals and live
            // channels stop at the checks above.
            if (row.contentType != ChannelContentType.MOVIE &&
                row.contentType != ChannelContentType.SERIES
            ) {
                return@launch
            }

            val metadata = VodMetadataLookup.find(
                row.name,
                row.groupTitle,
                row.contentType,
            )
            // For example a movie named "Heat" gives "MOVIE|heat". The lowercase uses a fixed
            // locale so the key does not change with the device language.
            val titleKey = "${row.contentType.name}|${row.name.lowercase(Locale.UK)}"
            val genome = TasteGenomeEngine.extractGenome(titleKey, metadata, repository.database)
            TasteGenomeEngine.updateProfile(genome, repository.database)
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            // Bumping the tick makes recommendedMovies run again with the updated profile.
            recommendationTick.value = recommendationTick.value + 1
        }
    }

    /**
     * Swaps the channel with its neighbour in the current list and sends the full id order to the
     * repository. For example ids [a, b, c] with b moving by -1 become [b, a, c].
     */
    fun moveFavourite(channel: ChannelFavouriteRow, direction: Int) {
        viewModelScope.launch {
            val current = channels.value
            val index = current.indexOfFirst { it.id == channel.id }
            val target = index + direction
            // A channel not in the list, or a move past either end, does nothing.
            if (index < 0 || target !in current.indices) return@launch
            val ids = current.map { it.id }.toMutableList()
            ids[index] = current[target].id
            ids[target] = channel.id
            repository.reorderFavourites(ids)
        }
    }

    /**
     * Plain play leaves the resume choice open, while resumeVod marks it as already made.
     */
    fun play(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = false)

    fun resumeVod(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = true)

    /**
     * Clears the saved progress first, so the player then opens at the start without a resume
     * prompt.
     */
    fun playVodFromStart(row: ChannelFavouriteRow) {
        startPlaybackOver(row)
        play(row, resumeDecisionMade = true)
    }

    /**
     * For live rows the player item is built here at once; for other content the item is cleared
     * and the background call below takes over.
     */
    private fun play(row: ChannelFavouriteRow, resumeDecisionMade: Boolean) {
        if (!requireUnlocked()) return
        rememberLastPlayedLiveChannel(row)
        // autoOpen mirrors resumeDecisionMade, so only calls that have already settled the resume
        // choice open the player directly.
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = if (row.contentType == ChannelContentType.LIVE) {
            PlayerItem(row.id, row.name, row.streamUrl, row.logoUrl, row.groupTitle, row.contentType, autoOpen = resumeDecisionMade)
        } else null, playingChannelId = row.id, focusedChannelId = row.id)
        viewModelScope.launch {
            playLiveInBackground(row, resumeDecisionMade)
        }
    }

    /**
     * Plays one episode of a series either in an external app or in the internal player with its
     * saved progress. The title looks like "Show - S1 E2: Pilot".
     */
    fun playSeriesEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode) {
        if (!requireUnlocked()) return
        val title = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        // In the external path the internal player item is cleared and the episode goes into the
        // recent list only when an external player opened.
        if (mutableUiState.value.externalPlayerForVod) {
            val done = platformServices.openExternalPlayer(episode.streamUrl, title)
            mutableUiState.value = mutableUiState.value.copy(
                message = if (done) "Opened in external player" else "No external video player is installed",
                currentPlayerItem = null
            )
            if (done) viewModelScope.launch {
                repository.recordRecent(ChannelEntity(row.id, row.playlistId, title, episode.streamUrl, row.logoUrl, row.groupTitle, row.tvgId, row.tvgName, row.contentType))
            }
            return
        }
        // Two identities are kept, one for the episode and one for the series as a whole, so
        // progress can be looked up per episode and for the show.
        val episodeProgressIdentity = playbackProgressIdentity(row.contentType, title, row.groupTitle)
        val seriesProgressIdentity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        // The saved progress is read by the episode's stream URL and episode identity, whichever
        // was updated last.
        val progress = playbackProgress(row.contentType, episode.streamUrl, episodeProgressIdentity)
        println("DorbeZaProgress: load episode title=\"$title\" position=${progress.positionMs} duration=${progress.durationMs} played=${progress.wasPlayed} finished=${progress.finished}")
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = PlayerItem(
                channelId = row.id,
                title = title,
                url = episode.streamUrl,
                logoUrl = row.logoUrl,
                group = row.groupTitle,
                contentType = row.contentType,
                progressIdentity = episodeProgressIdentity,
                parentProgressIdentity = seriesProgressIdentity,
                initialPositionMs = progress.positionMs,
                durationMs = progress.durationMs,
                hadSavedProgress = progress.wasPlayed,
                isFinished = progress.finished,
                seriesParent = row,
                seriesEpisode = episode
            ),
            playingChannelId = row.id,
            focusedChannelId = row.id
        )
        // The episode list loads after the item is shown, so next-episode navigation works only
        // once it is attached.
        viewModelScope.launch {
            val episodes = runCatching { repository.seriesEpisodes(row) }.getOrDefault(emptyList())
            val current = mutableUiState.value.currentPlayerItem
            // Attach the episode list only if the same episode of the same series is still loaded.
            if (current?.url == episode.streamUrl && current.seriesParent?.id == row.id) {
                mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = current.copy(seriesEpisodes = episodes))
            }
        }
        // Runs apart from the episode-list load; its failures are not caught here.
        viewModelScope.launch {
            backend.playbackStarted(title, row.groupTitle, true)
            repository.recordRecent(ChannelEntity(row.id, row.playlistId, title, episode.streamUrl, row.logoUrl, row.groupTitle, row.tvgId, row.tvgName, row.contentType))
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            recommendationTick.value += 1
        }
    }

    /**
     * Moves to the next episode only when the request is still current and matches what
     * nextSeriesEpisode computes from the attached list. Any mismatch ends the call silently.
     */
    fun playNextSeriesEpisode(current: PlayerItem, next: SeriesEpisode) {
        if (!requireUnlocked()) return
        // A stale request from an episode that is no longer loaded is dropped.
        val active = mutableUiState.value.currentPlayerItem
        // Only advance if the player is still on the episode that asked for the next one.
        if (active?.url != current.url || active?.seriesEpisode != current.seriesEpisode) return
        val row = current.seriesParent ?: return
        // With no episode list attached, the expected next episode has to match the requested one
        // or the call ends.
        val expected = nextSeriesEpisode(current.seriesEpisodes, current.seriesEpisode)
        if (expected != next) return
        val episodeName = "${row.name} - S${next.season} E${next.episodeNumber}: ${next.title}"
        val identity = playbackProgressIdentity(row.contentType, episodeName, row.groupTitle)
        val parentIdentity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        // The positional arguments start the new episode at position 0 with no duration, not
        // played and not finished, then autoOpen, the series row, the new episode and the same
        // episode list; any resume prompt is dismissed.
        mutableUiState.value = mutableUiState.value.copy(
            resumePrompt = null,
            currentPlayerItem = PlayerItem(
                row.id,
                episodeName,
                next.streamUrl,
                row.logoUrl,
                row.groupTitle,
                row.contentType,
                identity,
                parentIdentity,
                0L,
                0L,
                false,
                false,
                true,
                row,
                next,
                current.seriesEpisodes,
            ),
            miniPlayerChannelId = row.id,
            selectedChannelId = row.id,
        )
        viewModelScope.launch {
            backend.playbackStarted(episodeName, row.groupTitle, true)
            repository.recordRecent(
                ChannelEntity(
                    row.id,
                    row.playlistId,
                    episodeName,
                    next.streamUrl,
                    row.logoUrl,
                    row.groupTitle,
                    row.tvgId,
                    row.tvgName,
                    row.contentType,
                ),
            )
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            recommendationTick.value++
        }
    }

    /**
     * The row whose id matches the player item, then the mini player channel, then the selected
     * channel decides the position; when none matches, index 0 is used.
     */
    fun playAdjacentInCurrentGroup(direction: Int) {
        // Previous/next channel in the currently loaded group list, wrapping around.
        val rows = channels.value
        if (rows.isEmpty()) return

        val state = mutableUiState.value
        val currentId = state.currentPlayerItem?.id
            ?: state.miniPlayerChannelId
            ?: state.selectedChannelId

        // Because of the fallback to 0, a channel that is not in the list moves as if it were
        // first.
        val index = rows.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        // For example with 5 rows at index 0 and direction -1 this gives 4, so moving back from
        // the first row wraps to the last.
        val nextIndex = floorMod(index + direction, rows.size)
        play(rows[nextIndex])
    }

    /**
     * Looks up the channel for the recent URL and plays it; when it no longer exists nothing
     * happens.
     */
    fun playRecent(recent: RecentStreamEntity) {
        if (!requireUnlocked()) return
        viewModelScope.launch {
            val row = repository.getRecent(recent.url)
            if (row != null) {
                play(row)
            }
        }
    }

    /**
     * Live items have no progress. A save below 5 s that is not finished never overwrites an
     * existing position of 5 s or more, so a player reporting 0 at start-up cannot wipe a resume
     * point.
     */
    fun savePlaybackProgress(item: PlayerItem, positionMs: Long, durationMs: Long, finished: Boolean) {
        if (item.contentType == ChannelContentType.LIVE) return
        // A negative duration counts as unknown.
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Clamp position to the known duration; without one, only the lower bound applies.
        val upperBound = if (safeDuration > 0L) safeDuration else Long.MAX_VALUE
        // For example position 3,700,000 with duration 3,600,000 is clamped to 3,600,000, while
        // with no duration only negatives are lifted to 0.
        val safePosition = positionMs.coerceIn(0L, upperBound)
        // The skip check reads the stored progress by this item's URL key and its own identity,
        // not the parent identity.
        if (!finished && safePosition < 5_000L) {
            val existing = playbackProgress(item.contentType, item.url, item.progressIdentity)
            if (existing.positionMs >= 5_000L) {
                println("DorbeZaProgress: skip zero overwrite title=\"${item.name}\" existing=${existing.positionMs}")
                return
            }
        }
        // Within the last 30 s of a known duration, once past the first minute, counts as finished.
        val shouldMarkFinished = finished || (safeDuration > 0L && (safeDuration - safePosition) <= 30_000L && safePosition >= 60_000L)
        // Writing under the URL key, the episode identity and the series identity lets later
        // lookups find the same progress by any of them.
        val keys = buildSet {
            add(playbackProgressUrlKey(item.contentType, item.url))
            if (item.progressIdentity.isNotBlank()) add(item.progressIdentity)
            if (item.parentProgressIdentity.isNotBlank()) add(item.parentProgressIdentity)
        }
        println("DorbeZaProgress: save title=\"${item.name}\" position=$safePosition duration=$safeDuration finished=$shouldMarkFinished keys=${keys.size}")
        // The index lists every key ever written so other code can enumerate saved progress.
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", if (shouldMarkFinished) 0L else safePosition)
            settings.putLong("${key}_duration", safeDuration)
            settings.putLong("${key}_played", 1L)
            settings.putLong("${key}_finished", if (shouldMarkFinished) 1L else 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        // Records under the series identity which stream URL was saved last.
        if (item.parentProgressIdentity.isNotBlank()) {
            settings.putString("${item.parentProgressIdentity}_url", item.url)
        }
        settings.putStringSet("vod_progress_index", index)
    }

    /**
     * Resets position, duration and finished flag under all three keys, keeps the played flag as
     * the item reports it, and removes the series URL link.
     */
    fun startPlaybackOver(item: PlayerItem) {
        if (item.contentType == ChannelContentType.LIVE) return
        val keys = buildSet {
            add(playbackProgressUrlKey(item.contentType, item.url))
            if (item.progressIdentity.isNotBlank()) add(item.progressIdentity)
            if (item.parentProgressIdentity.isNotBlank()) add(item.parentProgressIdentity)
        }
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", 0L)
            settings.putLong("${key}_duration", 0L)
            // Unlike the row version below, this keeps whatever played state the item had.
            settings.putLong("${key}_played", if (item.wasPlayed) 1L else 0L)
            settings.putLong("${key}_finished", 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        if (item.parentProgressIdentity.isNotBlank()) {
            settings.remove("${item.parentProgressIdentity}_url")
        }
        settings.putStringSet("vod_progress_index", index)
    }

    /**
     * Resets only the stream URL key and the row's title identity, and always marks them as
     * played.
     */
    private fun startPlaybackOver(row: ChannelFavouriteRow) {
        if (row.contentType == ChannelContentType.LIVE) return
        val keys = buildSet {
            add(playbackProgressUrlKey(row.contentType, row.streamUrl))
            add(playbackProgressIdentity(row.contentType, row.name, row.groupTitle))
        }
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", 0L)
            settings.putLong("${key}_duration", 0L)
            settings.putLong("${key}_played", 1L)
            settings.putLong("${key}_finished", 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            // Each reset key also loses any stored URL link.
            settings.remove("${key}_url")
            index += key
        }
        settings.putStringSet("vod_progress_index", index)
    }

    /**
     * Uses the same URL and identity keys as savePlaybackProgress, so a movie saved during
     * playback is found from its list row.
     */
    fun playbackProgressFor(row: ChannelFavouriteRow): PlaybackProgress = playbackProgress(row.contentType, row.streamUrl, playbackProgressIdentity(row.contentType, row.name, row.groupTitle))

    /**
     * Builds the episode title in the same format as playSeriesEpisode; any change to that format
     * must be made in both places or saved progress will not match.
     */
    fun playbackProgressForEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode): PlaybackProgress {
        val itemName = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        return playbackProgress(row.contentType, episode.streamUrl, playbackProgressIdentity(row.contentType, itemName, row.groupTitle))
    }

    /**
     * Closing clears only the player item; the selected and mini player channels stay as they
     * were.
     */
    fun closePlayer() { mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null) }

    fun closeLivePlayerKeepingChannel(channelId: Long) {
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null, miniPlayerChannelId = channelId, selectedChannelId = channelId)
    }

    /**
     * Increments a token instead of setting a flag, so repeated stop requests each differ from the
     * last value.
     */
    fun requestStopPlayback() {
        mutableUiState.value = mutableUiState.value.copy(stopRequestToken = mutableUiState.value.stopRequestToken + 1)
    }

    fun leavePlaybackScreen() {
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null, selectedChannelId = null)
    }

    /**
     * Returns the stored trial start, or stores now as the start on first run. A new trial gets a
     * 10-day policy, while a start stored without a policy is given 20 days.
     */
    private fun ensureTrialStartedAt(): Long {
        val existing = settings.getLong("trial_started_at", 0L)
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

    /**
     * Copies the entitlement snapshot into the UI state. When verified access is refused, the open
     * player item and the mini player channel are cleared so playback stops showing.
     */
    private fun refreshTrialState() {
        val current = mutableUiState.value
        val manager = ServiceLocator.entitlements
        val snapshot = manager.state.value
        // Read once and used for all three fields, so they agree within one call.
        val playbackAllowed = manager.verifiedAccessNow()
        mutableUiState.value = current.copy(
            trialDaysRemaining = snapshot.daysRemaining,
            portalEnabled = snapshot.enabled,
            portalActivated = snapshot.available && snapshot.tier == "paid",
            canUseApp = playbackAllowed,
            currentPlayerItem = if (playbackAllowed) current.currentPlayerItem else null,
            miniPlayerChannelId = if (playbackAllowed) current.miniPlayerChannelId else null,
        )
    }

    /**
     * Forces a fresh entitlement check and copies the result into the state; the returned Job lets
     * callers wait for it.
     */
    fun checkActivation(): Job = viewModelScope.launch {
        ServiceLocator.entitlements.refresh(force = true)
        refreshTrialState()
    }

    /**
     * Refreshes access before deciding, so a trial that has just ended or a new activation takes
     * effect on the next guarded action.
     */
    private fun requireUnlocked(silent: Boolean = false): Boolean {
        refreshTrialState()
        val current = mutableUiState.value
        if (current.canUseApp) return true
        // The message prefers the activation message held in the state and falls back to a fixed
        // text.
        if (!silent) {
            mutableUiState.value = current.copy(
                errorMessage = current.activationMessage
                    ?: "Trial ended. Activate Vistaplay at https://vistaplay.example/activate/ to continue.",
            )
        }
        return false
    }

    /**
     * Polls until viewModelScope is cancelled, every 3 s after each check finishes, so a slow
     * check stretches the interval.
     */
    private fun startPortalHeartbeat() {
        viewModelScope.launch {
            while (true) {
                refreshPortalStatus()
                delay(3_000)
            }
        }
    }

    /**
     * One heartbeat: report the device, then fold the portal's answer into the entitlements, the
     * stored trial and activation values and the UI state, and finally start a pushed playlist
     * load when one is waiting.
     */
    private suspend fun refreshPortalStatus() {
        val current = mutableUiState.value
        val mac = current.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
        val status = repository.heartbeatPortal(
            mac = mac,
            deviceKey = deviceIdentity.identityKey(),
            appVersion = "1.9.3",
            trialStartedAt = isoDate(current.trialStartedAt),
            trialDaysRemaining = current.trialDaysRemaining,
        )
        // With no answer, the manager refreshes on its own and the state marks the heartbeat as
        // unchecked.
        if (status == null) {
            ServiceLocator.entitlements.refresh()
            mutableUiState.value = mutableUiState.value.copy(
                portalHeartbeatChecked = false,
            )
            refreshTrialState()
            return
        }
        // A different MAC from the portal is adopted by the device identity and shown, so later
        // heartbeats and syncs use it.
        status.canonicalMac?.let { canonicalMac ->
            if (canonicalMac != mutableUiState.value.deviceMacAddress) {
                deviceIdentity.adoptMacAddress(canonicalMac)
                mutableUiState.value = mutableUiState.value.copy(deviceMacAddress = canonicalMac)
            }
        }
        // The portal status is applied, then refresh() runs, then the status is applied again, so
        // the portal's values are the last ones passed to the manager in this round.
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
        // Kept in a private field.
        serverTrialDaysRemaining = status.trialDaysRemaining
        // Only the known 10- and 20-day trial policies are stored.
        status.trialPolicyDays?.takeIf { it == 10 || it == 20 }?.let {
            settings.putLong("trial_policy_days", it.toLong())
        }
        // Stored only when the expiry parses to a positive time; a missing or unparsable value
        // leaves the old one.
        status.trialExpiresAt?.let(::parseIsoDate)?.takeIf { it > 0L }?.let { settings.putLong("trial_expires_at", it) }
        settings.putLong("app_activated", if (status.activated) 1L else 0L)
        // For an activated device the portal's time wins, then a stored positive time, then now; a
        // device that is not activated gets 0, and 0 is not stored.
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
        // Loads a pushed playlist only when the portal says one is available.
        if (!status.playlistRefreshAvailable) return
        // A missing request time is treated as "pending", so such pushes share one key and only
        // the first of them is loaded.
        val requestKey = status.playlistRefreshRequestedAt ?: "pending"
        // The key is recorded only after a successful sync, so a failed load is tried again on the
        // next heartbeat.
        if (requestKey == lastPortalPlaylistRefreshRequest || portalPlaylistRefreshInProgress) return
        loadPushedPortalPlaylist(requestKey)
    }

    /**
     * Syncs the portal playlist for this device, marks the request as handled on success, and
     * always clears the loading flags at the end.
     */
    private suspend fun loadPushedPortalPlaylist(requestKey: String) {
        if (!requireUnlocked(true)) return
        // Set before any suspension so that a heartbeat arriving during the sync sees the load in
        // progress.
        portalPlaylistRefreshInProgress = true
        _uiState.value = _uiState.value.copy(
            infoMessage = "Loading uploaded playlist...",
            isPortalPlaylistLoading = true
        )
        // Failures are caught here and recorded with the backend, not passed to launchLoading.
        runCatching {
            // Fall back to the device's own MAC when none is stored in the state.
            val mac = _uiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            repository.syncPortalPlaylist(mac)
        }
            .onSuccess { id ->
                lastPortalPlaylistRefreshRequest = requestKey
                // -1 means the portal playlist has been deleted.
                if (id == -1L) {
                    _uiState.value = _uiState.value.copy(
                        selectedPlaylistId = null,
                        infoMessage = "Portal playlist deleted",
                        nowPlayingSelection = null,
                        nowPlayingUrl = null
                    )
                } else if (id != null) {
                    selectPlaylist(id)
                    _uiState.value = _uiState.value.copy(
                        infoMessage = "Uploaded playlist loaded",
                        isPortalPlaylistLoaded = true
                    )
                }
            }
            .onFailure { error ->
                backend.recordNonFatal(error, "portal_playlist_push")
                backend.diagnoseIssue("portal_playlist_push", mapOf("message" to (error.message ?: "Unknown error")))
                _uiState.value = _uiState.value.copy(
                    infoMessage = error.message ?: "Could not load uploaded playlist"
                )
            }
        // Runs after both outcomes, so the in-progress flag never stays set after a failure.
        _uiState.value = _uiState.value.copy(isPortalPlaylistLoading = false)
        portalPlaylistRefreshInProgress = false
    }

    /**
     * Formats in UTC with a literal Z. A new formatter is made on every call.
     */
    private fun isoDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    /**
     * XXX accepts either "Z" or an offset such as "+02:00". Text that does not parse gives null,
     * which callers treat as no value.
     */
    private fun parseIsoDate(value: String): Long? = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value)?.time
    }.getOrNull()

    /**
     * Wraps a suspending action with the loading overlay. Ordinary failures are recorded and shown
     * as the info message, while cancellation is rethrown so the coroutine still stops.
     */
    private fun launchLoading(loadingMessage: String = "Working…", block: suspend () -> Unit) {
        viewModelScope.launch {
            mutableUiState.value = mutableUiState.value.copy(isLoading = true, loadingLabel = loadingMessage, infoMessage = null)
            // Yields once so the loading state can be collected before the block starts.
            yield()
            try {
                // Because runCatching also catches cancellation, the check below has to rethrow
                // it.
                runCatching { block() }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            throw error
                        }
                        backend.recordNonFatal(error, "view_model")
                        backend.diagnoseIssue("view_model", mapOf("message" to (error.message ?: "Unknown error")))
                        mutableUiState.value = mutableUiState.value.copy(
                            infoMessage = error.message ?: "Something went wrong"
                        )
                    }
            } finally {
                // Always dismiss the loading overlay, even when the block fails or is cancelled.
                mutableUiState.value = mutableUiState.value.copy(isLoading = false, loadingLabel = null)
            }
        }
    }

    /**
     * Writes the picture-in-picture flag to _uiState.
     */
    fun setPictureInPictureMode(isPip: Boolean) {
        _uiState.value = _uiState.value.copy(isInPictureInPictureMode = isPip)
    }

    /**
     * Only live channels are remembered; the group and content section are taken from the state at
     * the time of the call.
     */
    private fun rememberLastPlayedLiveChannel(row: ChannelFavouriteRow) {
        if (row.contentType != ChannelContentType.LIVE) return
        val state = _uiState.value
        lastPlayedChannelStore.save(
            LastPlayedChannelState(
                row.id,
                row.playlistId,
                state.selectedGroup,
                state.contentSection.name
            )
        )
    }

    /**
     * Reads progress under the URL key and, when given, the identity key, and returns the one with
     * the latest update time. Live content or nothing stored gives the default progress.
     */
    private fun playbackProgress(
        type: ChannelContentType,
        url: String,
        identity: String = ""
    ): PlaybackProgress {
        if (type == ChannelContentType.LIVE) return PlaybackProgress()
        // A blank identity becomes null and is dropped by filterNotNull, so only the URL key is
        // read.
        val keys = listOf(playbackProgressUrlKey(type, url), identity.takeIf { it.isNotBlank() })
        return keys
            .filterNotNull()
            .map { key ->
            PlaybackProgress(
                settings.getLong("${key}_position", 0L).coerceAtLeast(0L),
                settings.getLong("${key}_duration", 0L).coerceAtLeast(0L),
                settings.getLong("${key}_played", 0L) == 1L,
                settings.getLong("${key}_finished", 0L) == 1L,
                settings.getLong("${key}_updated", 0L)
            )
        }
            .maxByOrNull { it.updatedAt }
            ?: PlaybackProgress()
    }

    /**
     * For example a movie URL gives "vod_progress_movie_" followed by the hash, so the same URL
     * under a different content type is stored apart.
     */
    private fun playbackProgressUrlKey(type: ChannelContentType, url: String): String = "vod_progress_${type.name.lowercase(Locale.UK)}_${url.stablePositiveHash()}"

    /**
     * Joins the normalized name and group with "|" before hashing, so the same title in the same
     * group finds its progress even when the stream URL changes.
     */
    internal fun playbackProgressIdentity(
        type: ChannelContentType,
        name: String,
        groupTitle: String?
    ): String {
        val normalizedName = name.normalizedProgressText()
        val normalizedGroup = groupTitle.orEmpty().normalizedProgressText()
        return "vod_progress_${type.name.lowercase(Locale.UK)}_${"$normalizedName|$normalizedGroup".stablePositiveHash()}"
    }

    // Polynomial hash that stays the same across runs, masked to a non-negative value
    private fun String.stablePositiveHash(): Long {
        // Starts from a fixed seed and multiplies by 31 for each character. Overflow wraps around,
        // and masking with Long.MAX_VALUE clears the sign bit so the result is never negative.
        var hash = 1125899906842597L
        for (ch in this) hash = 31 * hash + ch.code
        return hash and Long.MAX_VALUE
    }

    /**
     * DAY_MS is 86,400,000 and EPG_AUTO_REFRESH_MS is 21,600,000, the same six hours that
     * startEpgAutoRefresh waits.
     */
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
        private const val DAY_MS = 24 * 60 * 60 * 1_000L
        private const val EPG_AUTO_REFRESH_MS = 6 * 60 * 60 * 1_000L

        // Settings key holding the selected group filter of a playlist.
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
