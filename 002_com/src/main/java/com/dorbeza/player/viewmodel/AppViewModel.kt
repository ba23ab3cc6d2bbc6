/*
 * Keeps one AppUiState flow that every screen reads, and derives browse lists, the selected
 * channel, recommendations and programmes from it by mapping uiState to a browse key and switching
 * repository queries with flatMapLatest. User actions replace mutableUiState through copy(...),
 * and most settings toggles are also written to AppSettings under string keys that later reads
 * depend on. Two init blocks start several jobs on viewModelScope: device registration, a portal
 * heartbeat loop, a six-hourly guide refresh, one-time maintenance, and playlist backup or
 * restore. The heartbeat feeds entitlement, activation and release-notice state. Playback entry
 * points check requireUnlocked and parental rules before setting currentPlayerItem, and VOD
 * progress is stored under both a URL key and a title identity; top-level helpers classify group
 * titles for sport, adult content, language and movie ranking.
 */
package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.entitlements.PremiumFeature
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
import com.dorbeza.player.data.portal.PortalStatus
import com.dorbeza.player.data.portal.WebsiteRelease
import com.dorbeza.player.data.portal.WebsiteReleaseClient
import com.dorbeza.player.data.portal.compareReleaseVersions
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.GroupCountRow
import com.dorbeza.player.data.repository.PlaylistImportProgress
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.data.repository.refreshPlaylistExpirations
import com.dorbeza.player.data.repository.seriesEpisodes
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Dependencies come from ServiceLocator rather than the constructor, so the default no-argument
 * ViewModel factory can create this class.
 *
 * DorbeZa ViewModel.
 *
 * Android concept: ViewModel survives configuration changes such as rotation,
 * so data loading and playback state are not recreated unnecessarily.
 */
class AppViewModel : ViewModel() {
    /**
     * Each dependency is fetched from ServiceLocator once, when the instance is built. They are
     * internal so that helper objects given this view model, such as RecommendedMoviesTransform,
     * can reach them.
     */
    internal val repository: StreamRepository = ServiceLocator.streamRepository
    internal val backend: BackendServices = ServiceLocator.backendServices
    internal val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    internal val settings: AppSettings = ServiceLocator.appSettings
    internal val platformServices: PlatformServices = ServiceLocator.platformServices
    internal val mooreMetrics: MooreMetricsRepository = ServiceLocator.mooreMetrics
    internal val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository

    /**
     * Backed by the same settings store. rememberLastPlayedLiveChannel writes it, and
     * restoreLastPlayedChannel reads it and clears it when the saved channel no longer fits.
     */
    internal val lastPlayedChannelStore = LastPlayedChannelStore(settings)
    /**
     * Acts only as a counter. Each increment makes the combine behind recommendedMovies run again;
     * favourite adds and episode playback bump it.
     */
    val recommendationTick = kotlinx.coroutines.flow.MutableStateFlow(0)
    /**
     * The conflated channel keeps at most one pending wake, so several trySend calls before the
     * heartbeat receives collapse into one, and setPortalForeground never suspends.
     */
    internal val portalWake = Channel<Unit>(Channel.CONFLATED)

    /**
     * The heartbeat loop and checkReleaseNotice both read this. While it is false, the loop waits
     * on portalWake instead of polling, and no release check runs.
     */
    private var portalForeground = true

    /**
     * Epoch millis of the last store and website version check. The value 0 means no check has run
     * yet, so the first foreground heartbeat always checks.
     */
    private var lastPlayUpdateCheck = 0L

    /**
     * The store update code, kept only when it is above 230. It is null when the check was
     * skipped, timed out or returned a lower code.
     */
    private var playUpdateCode: Int? = null

    private val websiteReleases = WebsiteReleaseClient()

    /**
     * The latest website release, fetched at most once per six-hour window together with
     * playUpdateCode.
     */
    private var websiteRelease: WebsiteRelease? = null

    /**
     * Holds the notice that is waiting to be shown. While it is non-null, checkReleaseNotice
     * returns early, so dismissReleaseNotice must clear it before another notice can appear.
     */
    private val pendingRelease = MutableStateFlow<ReleaseNotice?>(null)
    val releaseNotice: StateFlow<ReleaseNotice?> = pendingRelease
    /**
     * The single UI model. Every mutator reads .value and writes back a copy, so two updates that
     * overlap keep whichever was written last.
     */
    internal val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState
    /**
     * Null when no import is showing. Imports, the backup restore and pushed portal loads set it.
     * dismissPlaylistProgress clears it, and so does the end of the restore and pushed-load paths.
     */
    internal val mutablePlaylistImportProgress = MutableStateFlow<PlaylistImportProgress?>(null)
    val playlistImportProgress: StateFlow<PlaylistImportProgress?> =
        mutablePlaylistImportProgress

    /**
     * Both recording lists keep their database query alive for 5 seconds after the last collector
     * leaves, so a brief UI recreation does not restart the query.
     */
    val recordingJobs: StateFlow<List<RecordingJob>> = recordingRepository.observeJobs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val recordingRules: StateFlow<List<RecordingRule>> = recordingRepository.observeRules().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Starts with default values. The first init block's coroutine replaces them with the stored
     * settings, so early readers may briefly see the defaults.
     */
    internal val mutableRecordingSettings = MutableStateFlow(RecordingSettings())
    val recordingSettings: StateFlow<RecordingSettings> = mutableRecordingSettings
    /**
     * Id of the playlist whose guide was already prefetched in this instance. prefetchEpgSilently
     * skips any later request for the same id.
     */
    private var epgPrefetchedForPlaylist: Long? = null
    /**
     * Id of the playlist whose last guide refresh threw, or null. retryGuide repeats the playlist
     * refresh only when this matches the selected playlist.
     */
    private val mutableEpgRefreshFailure = MutableStateFlow<Long?>(null)
    val epgRefreshFailure: StateFlow<Long?> = mutableEpgRefreshFailure
    /**
     * Channel ids whose per-channel guide reload failed. retryGuide removes an id when a retry
     * succeeds and adds it back when the retry fails.
     */
    internal val mutableGuideChannelFailures = MutableStateFlow<Set<Long>>(emptySet())
    val guideChannelFailures: StateFlow<Set<Long>> = mutableGuideChannelFailures
    /**
     * Set for the whole of loadPushedPortalPlaylist, so a heartbeat that arrives during a load
     * does not start a second one.
     */
    private var portalPlaylistRefreshInProgress = false
    /**
     * Request key of the last pushed playlist the portal delivered. A heartbeat that reports the
     * same key does not reload the playlist.
     */
    private var lastPortalPlaylistRefreshRequest: String? = null

    /**
     * The trial days the portal reported most recently. refreshPortalStatus writes it after
     * applying the status.
     */
    private var serverTrialDaysRemaining: Int? = null

    /**
     * Playlist ids for which discoverShowsIfMissing has already launched. The set lives in memory
     * only, so a new view model instance tries again.
     */
    private val seriesDiscoveryAttempted = mutableSetOf<Long>()

    // Caps how many guide EPG fetches run at once.
    internal val guideEpgSemaphore = Semaphore(permits = 4)
    internal val guideEpgLoads = mutableSetOf<String>()

    /**
     * The second init block collects this flow for the whole life of the view model. That keeps
     * .value current for canOpenPlaylist, openFirstPlaylistIfNeeded and the other synchronous
     * readers.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = repository.observePlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Recomputed on every uiState change, dropping recents whose group parental controls block.
     */
    val recent: StateFlow<List<RecentStreamEntity>> = combine(repository.observeRecent(), uiState) { recents, state ->
        filterRecentStreams(recents, state)
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Recomputes only when browseQueryKey changes. flatMapLatest cancels the polling flow of the
     * previous key, so counts from an old playlist or section cannot arrive late.
     */
    val groupCounts: StateFlow<Map<String, Int>> = uiState
        .map { it.browseQueryKey() }
        .distinctUntilChanged()
        .flatMapLatest { key ->
            key.playlistId?.let { playlistId ->
                flow {
                    // The empty list goes out first, so counts from the previous key disappear at
                    // once instead of showing through the first 1.5 second wait.
                    emit(emptyList())
                    // Polls at most 20 times, 1.5 seconds apart, for about 30 seconds in total.
                    // For example, if rows first appear on the third poll, the emissions are
                    // empty, empty, empty, then the rows, and the flow stops there. After the
                    // first non-empty result the counts do not update again.
                    repeat(20) {
                        delay(1_500)
                        // first() takes a single snapshot of the repository flow on each poll; it
                        // does not follow the flow.
                        val rows = repository.observeGroupCounts(playlistId, key.section.toChannelContentType()).first()
                        emit(rows)
                        // Returning ends the flow. stateIn keeps the last emitted map until the
                        // browse key changes again.
                        if (rows.isNotEmpty()) return@flow
                    }
                }
            } ?: flowOf(emptyList())
        }
        .map { rows -> rows.associate { row -> row.groupTitle to row.count } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Follows the repository's live favourite count for the selected playlist. The count is 0
     * while no playlist is selected.
     */
    val favouriteCount: StateFlow<Int> = uiState
        .map { it.selectedPlaylistId }
        .distinctUntilChanged()
        .flatMapLatest { playlistId ->
            playlistId?.let { repository.observeFavouriteCount(it) } ?: flowOf(0)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * "All" and "Favourites" lead the section's groups, filtered by the saved playlist selection
     * and parental controls.
     */
    val groups: StateFlow<List<String>> = uiState
        .distinctUntilChangedBy { it.browseQueryKey() }
        .flatMapLatest { state -> flow { emitGroups(this, state) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), listOf("All", "Favourites"))

    /**
     * Because it is keyed on browseQueryKey, selecting a channel or changing player state does not
     * re-query the list. Only changes to the playlist, group, query, section or parental settings
     * do.
     */
    val channels: StateFlow<List<ChannelFavouriteRow>> = uiState
        .distinctUntilChangedBy { it.browseQueryKey() }
        .flatMapLatest { state -> flow { emitChannels(this, state) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Falls back to the first row when the selected id is null or not in the current list, so this
     * is null only when the list is empty.
     */
    val selectedChannel: StateFlow<ChannelFavouriteRow?> = combine(channels, uiState) { rows, state ->
        rows.firstOrNull { it.id == state.selectedChannelId } ?: rows.firstOrNull()
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Bumping recommendationTick recomputes the list without a channel change; only movie and
     * series pages get recommendations.
     */
    val recommendedMovies: StateFlow<List<ChannelFavouriteRow>> = combine(channels, recommendationTick, RecommendedMoviesTransform(this))
        .flatMapLatest { rows -> flow { RecommendedMoviesTransform(this@AppViewModel)(this, rows) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Emits the row for the mini-player id, or null when there is no id. A new id restarts the
     * lookup, and flatMapLatest cancels the old one.
     */
    val miniPlayerChannel: StateFlow<ChannelFavouriteRow?> = uiState
        .map { it.miniPlayerChannelId }
        .distinctUntilChanged()
        .flatMapLatest { channelId ->
            if (channelId == null) flowOf<ChannelFavouriteRow?>(null)
            else flow<ChannelFavouriteRow?> {
                var attempts = 0
                // Tries up to 2,400 times, 250 ms apart, which is about 600 seconds. An id set
                // before its row exists in the database still resolves once the row appears.
                while (attempts < 2_400) {
                    // Each attempt reads one snapshot. After the row has been emitted, later
                    // changes to that row are not reflected here.
                    val row = repository.observeChannelById(channelId).first()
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

    /**
     * Upcoming programmes of the selected channel; empty while no channel is selected.
     */
    val selectedProgrammes: StateFlow<List<EpgProgrammeEntity>> = uiState
        .map { it.selectedChannelId }
        .distinctUntilChanged()
        .flatMapLatest { channelId -> flow { emitSelectedProgrammes(this, channelId) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The timer that relocks parental access five minutes after a correct PIN.
     * manageParentalAccess cancels and replaces it on each unlock, so only the newest timer is
     * left running.
     */
    private var parentalRelockJob: Job? = null

    init {
        // If reading the MAC throws, a fixed fallback address is used. The same value is then
        // shown in the UI and sent to registerDevice.
        val deviceMac = runCatching { deviceIdentity.macAddress() }.getOrDefault("02:00:00:00:00:00")
        // Called before the state copy because on first launch it also writes the trial start and
        // policy days.
        val trialStartedAt = ensureTrialStartedAt()
        // Boolean flags are stored as longs: 1 means true and any other value means false.
        val activatedInitially = settings.getLong("app_activated", 0L) == 1L
        val activatedAtInitially = settings.getLong("activated_at", 0L)
        // Auto-play, frame-rate matching and hardware decoding default to on (1L). The external
        // player for VOD defaults to off, and a missing user agent falls back to a fixed default
        // string.
        mutableUiState.value = mutableUiState.value.copy(
            autoPlayLast = settings.getLong("auto_play_last_channel", 1L) == 1L,
            frameRateMatching = settings.getLong("frame_rate_matching", 1L) == 1L,
            hardwareDecoding = settings.getLong("hardware_decoding", 1L) == 1L,
            userAgent = settings.getString("user_agent", null) ?: "IPTVSmartersPro",
            parentalPinSet = settings.getString("parental_pin", null) != null,
            parentalGroups = settings.getStringSet("parental_groups", emptySet()),
            externalPlayerForVod = settings.getLong("external_player_for_vod", 0L) == 1L,
            deviceMacAddress = deviceMac,
            trialStartedAt = trialStartedAt,
            appActivated = activatedInitially,
            activatedAt = activatedAtInitially
        )
        // Loads the stored recording settings without blocking construction. Until it finishes,
        // recordingSettings holds the defaults.
        viewModelScope.launch {
            mutableRecordingSettings.value = recordingRepository.settings()
        }
        // Runs after the settings copy, so the entitlement-derived fields overwrite the initial
        // activation values. It also clears any player item if access is not verified.
        refreshTrialState()
        backend.registerDevice(deviceMac, "1.9.6")
        // Both loops run for the whole life of viewModelScope. They start here, after the initial
        // state has been built from settings.
        startPortalHeartbeat()
        startEpgAutoRefresh()

        // One-time maintenance runs on the IO dispatcher after a 5-second delay.
        viewModelScope.launch(Dispatchers.IO) {
            // Let startup settle before running one-time maintenance.
            delay(5_000)

            val version = settings.getLong("content_classification_version", 0L)
            // The version number is written even when the repair throws. A failed repair is
            // therefore not tried again once the stored version reaches 5.
            if (version < 5L) {
                runCatching { repository.repairContentClassification() }
                settings.putLong("content_classification_version", 5L)
            }

            // One-time catalog recovery; marked done only when it succeeds.
            val recoveryKey = "xtream_catalog_recovery_158_3"
            // Unlike the repair above, this recovery repeats on every launch until the repository
            // returns true. An exception counts as false through getOrDefault.
            if (settings.getLong(recoveryKey, 0L) < 1L) {
                if (runCatching { repository.refreshXtreamPlaylistsForCatalogRecovery() }.getOrDefault(false)) {
                    settings.putLong(recoveryKey, 1L)
                }
            }
        }
    }

    init {
        // Restore from backup when the database has no playlists, otherwise refresh the backup.
        viewModelScope.launch {
            // Takes one snapshot of the database playlists, read on the IO dispatcher.
            val dbPlaylists = withContext(Dispatchers.IO) { repository.observePlaylists().first() }
            // A restore happens only when the database is empty. restorePlaylistsFromBackup also
            // returns at once when no backup lines are stored.
            if (dbPlaylists.isEmpty()) {
                restorePlaylistsFromBackup()
            } else {
                savePlaylistAndFavouriteBackup(dbPlaylists)
            }
        }

        // Every later non-empty emission rewrites the backup, so it follows adds and reloads. An
        // empty list leaves the backup untouched, which is why deleteAllPlaylists removes the
        // backup keys itself.
        viewModelScope.launch {
            playlists.collect { availablePlaylists ->
                if (availablePlaylists.isNotEmpty()) {
                    savePlaylistAndFavouriteBackup(availablePlaylists)
                }
            }
        }
    }

    /**
     * Sending on portalWake makes the heartbeat loop act at once. In the foreground it polls
     * immediately; in the background it goes back to waiting.
     */
    fun setPortalForeground(foreground: Boolean) {
        portalForeground = foreground
        portalWake.trySend(Unit)
    }

    /**
     * The heartbeat calls this after every status refresh, with null when the portal did not
     * answer. Nothing happens while the app is in the background.
     */
    private suspend fun checkReleaseNotice(status: PortalStatus?) {
        if (!portalForeground) return
        val android = ServiceLocator.platformServices.portalPlatform() == "android"
        val now = System.currentTimeMillis()
        // Six hours is 21,600,000 ms. A heartbeat five hours after the last check reuses the
        // cached store code and website release.
        if (lastPlayUpdateCheck == 0L || now - lastPlayUpdateCheck >= 6 * 60 * 60 * 1_000L) {
            lastPlayUpdateCheck = now
            // The store version check runs only on the android portal platform and is capped at 4
            // seconds. A timeout returns null, which clears playUpdateCode.
            val checked = if (android) withTimeoutOrNull(4_000) { checkReleaseNoticeVersion() } else null
            playUpdateCode = checked?.takeIf { it > 230 }
            // The website release is fetched on every platform, once per six-hour window.
            websiteRelease = websiteReleases.latestRelease()
        }
        // An undismissed notice stays as it is; no replacement is computed.
        if (pendingRelease.value != null) return
        // Takes the portal's and the website's versions, keeps those that compare above the
        // running version, and picks the highest. The result is null when neither is newer.
        val latestVersion = listOfNotNull(status?.websiteReleaseVersion, websiteRelease?.version)
            .filter { compareReleaseVersions(it, "1.9.6") > 0 }
            .maxWithOrNull { left, right -> compareReleaseVersions(left, right) }
        val playCode = playUpdateCode
        val seen = settings.getStringSet("release_notices_shown", emptySet())
        // The keys naming this release are "version:<v>" and "code:<n>". The build code comes from
        // the website release when its version is the chosen one; otherwise it comes from the
        // portal status when the portal's version was chosen.
        val websiteKeys = buildSet {
            latestVersion?.let { add("version:$it") }
            (
                websiteRelease?.takeIf { it.version == latestVersion }?.buildCode
                    ?: status?.websiteReleaseCode?.takeIf { latestVersion != null && latestVersion == status.websiteReleaseVersion }
                )?.let { add("code:$it") }
        }

        // Once any key of this release was shown, remember all of its keys so it is not announced again.
        val existingStoreAlias = websiteKeys.firstOrNull { it in seen }
        // If any one key was seen before, every key of the release counts as an alias to be
        // stored.
        val aliasKeys = if (existingStoreAlias != null) websiteKeys else emptySet()
        // Settings are written only when some alias is not yet stored, which avoids rewriting an
        // unchanged set.
        if (aliasKeys.any { it !in seen }) {
            settings.putStringSet("release_notices_shown", seen + aliasKeys)
        }
        // The version is announced only when none of its keys has been seen.
        val pendingVersion = latestVersion?.takeUnless { websiteKeys.any { it in seen } }
        // The store code is dropped when its "code:" key was seen or is one of the aliases just
        // stored. A website build code equal to the store code therefore suppresses both.
        val pendingCode = playCode?.takeUnless { "code:$it" in seen || "code:$it" in aliasKeys }
        // The notice carries the website keys only when it announces the version, plus the store
        // code key. markReleaseNotified later persists exactly these keys.
        if (pendingVersion != null || pendingCode != null) {
            pendingRelease.value = ReleaseNotice(
                version = pendingVersion,
                playCode = pendingCode,
                keys = (if (pendingVersion != null) websiteKeys else emptySet()) + listOfNotNull(pendingCode?.let { "code:$it" }),
            )
        }
    }

    /**
     * Adds the notice's keys to the seen set. It does not clear pendingRelease, so callers also
     * call dismissReleaseNotice.
     */
    fun markReleaseNotified(notice: ReleaseNotice) {
        settings.putStringSet("release_notices_shown", settings.getStringSet("release_notices_shown", emptySet()) + notice.keys)
    }

    fun dismissReleaseNotice() { pendingRelease.value = null }

    internal fun publishPlaylistProgress(progress: PlaylistImportProgress) {
        mutablePlaylistImportProgress.value = progress
    }

    /**
     * Does nothing when no progress is showing. Otherwise it keeps the counters and marks the
     * import completed.
     */
    internal fun finishPlaylistProgress() {
        mutablePlaylistImportProgress.update { it?.copy(stage = "Playlist ready", completed = true) }
    }

    fun dismissPlaylistProgress() {
        mutablePlaylistImportProgress.value = null
    }

    private suspend fun refreshPlaylistGuide(playlistId: Long) {
        // Clears the failure only when it belongs to this playlist, so a failure recorded for
        // another playlist stays until that playlist succeeds.
        try {
            repository.prefetchPlaylistEpg(playlistId, mutableUiState.value.userAgent)
            if (mutableEpgRefreshFailure.value == playlistId) mutableEpgRefreshFailure.value = null
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown, so a cancelled coroutine is not recorded as a guide
            // failure.
            throw cancelled
        } catch (error: Exception) {
            mutableEpgRefreshFailure.value = playlistId
        }
    }

    // Retries the playlist EPG if its last refresh failed, then the channel's guide if it failed to load.
    fun retryGuide(channel: ChannelFavouriteRow?) {
        // Does nothing when no playlist is selected, even for a channel retry.
        val playlistId = mutableUiState.value.selectedPlaylistId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            if (mutableEpgRefreshFailure.value == playlistId) {
                refreshPlaylistGuide(playlistId)
            }
            // Only channels marked as failed are retried. A null channel stops after the playlist
            // step.
            if (channel == null || channel.id !in mutableGuideChannelFailures.value) return@launch
            try {
                // Passes true as the third argument; reloadEpg's call names this argument
                // forceRefresh.
                repository.reloadChannelEpg(channel, mutableUiState.value.userAgent, true)
                mutableGuideChannelFailures.update { it - channel.id }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutableGuideChannelFailures.update { it + channel.id }
            }
        }
    }

    // Silent background download — once per playlist.
    fun prefetchEpgSilently() {
        // The id is recorded before the launch, so a failed prefetch is not repeated here.
        // retryGuide retries it through mutableEpgRefreshFailure instead.
        val playlistId = mutableUiState.value.selectedPlaylistId ?: return
        if (epgPrefetchedForPlaylist == playlistId) return
        epgPrefetchedForPlaylist = playlistId
        viewModelScope.launch(Dispatchers.IO) { refreshPlaylistGuide(playlistId) }
    }

    // Refresh EPG every 6 hours while the app is open.
    private fun startEpgAutoRefresh() {
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                // The loop waits before refreshing, so the first automatic refresh comes six hours
                // after start, not at startup. Ticks with no selected playlist do nothing.
                kotlinx.coroutines.delay(6 * 60 * 60 * 1_000L)
                mutableUiState.value.selectedPlaylistId?.let { refreshPlaylistGuide(it) }
            }
        }
    }

    /**
     * Writes one tab-separated line per playlist: name, source, EPG URL and PIN, with null fields
     * written as empty text. For example, a playlist "Home" with no EPG URL and PIN 1234 becomes
     * "Home", source, "" and "1234" joined by tabs.
     */
    private suspend fun savePlaylistAndFavouriteBackup(playlists: List<PlaylistEntity>) {
        // Only back up URL / Direct playlists — not portal slots.
        val toBackup = playlists.filter {
            (it.sourceType == PlaylistSourceType.URL || it.sourceType == PlaylistSourceType.DIRECT) &&
            !it.source.startsWith("portal:", ignoreCase = true)
        }
        // Converting to a set merges identical lines, so two playlists with the same fields are
        // backed up once.
        val backup = toBackup.map { "${it.name}\t${it.source}\t${it.epgUrl ?: ""}\t${it.pin ?: ""}" }.toSet()
        settings.putStringSet("playlist_backup", backup)
        withContext(Dispatchers.IO) {
            val favUrls = repository.getAllFavouriteStreamUrls()
            // An empty favourites list does not overwrite the previous favourites backup.
            if (favUrls.isNotEmpty()) settings.putStringSet("favourite_backup", favUrls)
        }
    }

    private suspend fun restorePlaylistsFromBackup() {
        val playlistBackup = settings.getStringSet("playlist_backup", emptySet())
        if (playlistBackup.isEmpty()) return
        val favouriteBackup = settings.getStringSet("favourite_backup", emptySet())
        // Shows the import progress and the global loading state for the whole restore. Both are
        // reset at the end.
        mutablePlaylistImportProgress.value = PlaylistImportProgress("Restoring playlist…")
        mutableUiState.value = mutableUiState.value.copy(
            loading = true,
            loadingMessage = "Restoring playlists…\u0020(first launch may take a few minutes)",
        )
        var restored = 0
        // Each backup entry is tab-separated: name, source, then optional EPG URL and PIN.
        playlistBackup.forEach { line ->
            val parts = line.split('\t')
            // Lines with fewer than two fields, or with a blank source, are skipped without
            // counting.
            if (parts.size < 2) return@forEach
            val source = parts[1]
            if (source.isBlank()) return@forEach
            // Each entry runs in its own runCatching, so one failing source does not stop the
            // rest. Failed entries do not add to restored.
            runCatching {
                val newId = when {
                    // Although backups exclude portal sources, restore still accepts
                    // "portal:<mac>" lines and syncs them from the portal.
                    source.startsWith("portal:", ignoreCase = true) -> {
                        val mac = source.removePrefix("portal:")
                        repository.syncPortalPlaylist(mac) { mutablePlaylistImportProgress.value = it }
                    }
                    else -> repository.addPlaylistFromUrl(
                        url = source,
                        name = parts[0].takeIf { it.isNotBlank() } ?: "Playlist",
                        epgUrl = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                        pin = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                        onProgress = { mutablePlaylistImportProgress.value = it },
                    )
                }
                // Favourites are restored only for a positive id. A portal sync that returns null
                // or -1 skips this step.
                if (favouriteBackup.isNotEmpty() && newId != null && newId > 0) {
                    repository.restoreFavouritesForPlaylist(newId, favouriteBackup)
                }
                // Counts every entry whose calls did not throw, including a portal sync that
                // returned null.
                restored++
            }
        }
        mutablePlaylistImportProgress.value = null
        // Clears loading in every case. The "Playlists restored" message appears only when at
        // least one entry went through.
        mutableUiState.value = mutableUiState.value.copy(
            loading = false,
            message = if (restored > 0) "Playlists restored" else null,
        )
    }

    fun selectPlaylist(id: Long) {
        // Checks the trial or activation state. The restore path calls selectPlaylistFromLocal
        // directly, so it has no such check.
        if (!requireUnlocked()) return
        selectPlaylistFromLocal(id, notifyBackend = true)
    }

    /**
     * Switching playlists resets the group to "All", clears the search and loads that playlist's
     * saved group filter. The choice is also kept as the last playlist.
     */
    internal fun selectPlaylistFromLocal(id: Long, notifyBackend: Boolean) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedPlaylistId = id,
            selectedPlaylistGroups = selectedGroupsForPlaylist(id),
            selectedGroup = "All",
            query = "",
        )
        settings.putLong("last_playlist_id", id)
        if (notifyBackend) {
            // The playlist sent to the backend is looked up in playlists.value. It is null when
            // the list has not caught up with a new id yet.
            backend.playlistOpened(playlists.value.firstOrNull { it.id == id })
        }
    }

    /**
     * Tries, in order, the current selection if it still exists, the saved last playlist, then the
     * first playlist. It returns false only when access is locked or there are no playlists.
     */
    fun openFirstPlaylistIfNeeded(): Boolean {
        if (!requireUnlocked()) return false
        val selectedId = mutableUiState.value.selectedPlaylistId
        if (selectedId != null && canOpenPlaylist(selectedId)) return true
        val preferredId = lastPlaylistId()?.takeIf(::canOpenPlaylist)
        if (preferredId != null) {
            selectPlaylist(preferredId)
            return true
        }
        val first = playlists.value.firstOrNull() ?: return false
        selectPlaylist(first.id)
        return true
    }

    fun showContentSection(section: ContentSection) {
        // Switching sections always resets the group to "All" and clears the search.
        if (!openFirstPlaylistIfNeeded()) return
        mutableUiState.value = mutableUiState.value.copy(
            selectedGroup = "All",
            query = "",
            contentSection = section,
        )
    }

    fun discoverShowsIfMissing() {
        val playlistId = mutableUiState.value.selectedPlaylistId ?: return
        // Discovery is attempted only once per playlist
        if (!seriesDiscoveryAttempted.add(playlistId)) return
        viewModelScope.launch(Dispatchers.IO) {
            // Falls back to the device's own MAC when the UI has none.
            val mac = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            val found = runCatching { repository.discoverMissingPortalSeries(playlistId, mac) }
                .getOrDefault(false)
            println("DorbeZaShows: discovery completed found=$found")
        }
    }

    fun observePlaylistGroupCounts(playlistId: Long): Flow<List<GroupCountRow>> =
        repository.observeGroupCounts(playlistId)

    fun observePlaylistGroupCountsByType(playlistId: Long, contentType: ChannelContentType): Flow<List<GroupCountRow>> =
        repository.observeGroupCounts(playlistId, contentType)

    /**
     * Combines with uiState, so the preview is re-emitted on every UI state change as well as on
     * repository changes.
     */
    fun observePlaylistContentPreview(
        playlistId: Long,
        contentType: ChannelContentType,
        limit: Int = 12,
    ): Flow<List<ChannelFavouriteRow>> = combine(
        repository.observeContentPreview(playlistId, contentType, limit),
        uiState,
    ) { rows, state ->
        when (contentType) {
            ChannelContentType.LIVE -> rows
            ChannelContentType.MOVIE -> {
                // On non-mobile devices movie previews are cut to 60 rows. On mobile every row the
                // repository returned, up to limit, is passed through.
                val ownLimited = if (!platformServices.isMobileDevice()) {
                    rows.take(60)
                } else {
                    rows
                }
                if (ownLimited.isNotEmpty()) {
                    ownLimited
                } else {
                    rows.take(if (platformServices.isMobileDevice()) 360 else 60)
                }
            }
            ChannelContentType.SERIES -> rows
        }
    }

    fun observeProgrammes(channel: ChannelFavouriteRow): Flow<List<EpgProgrammeEntity>> =
        repository.observeProgrammes(channel)

    fun observeProgrammesWindow(channel: ChannelFavouriteRow, startMillis: Long, stopMillis: Long): Flow<List<EpgProgrammeEntity>> =
        repository.observeProgrammesWindow(channel, startMillis, stopMillis)

    /**
     * Failures of the guide load are swallowed here, so the caller gets no error.
     */
    fun ensureGuideEpg(channel: ChannelFavouriteRow, windowStartMillis: Long, windowStopMillis: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { ensureGuideEpgLoad(channel, windowStartMillis, windowStopMillis) }
        }
    }

    /**
     * Uses the user agent current at call time.
     */
    suspend fun providerReplayUrl(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity): String? =
        repository.providerReplayUrl(channel, programme, mutableUiState.value.userAgent)

    fun playProviderReplay(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, url: String) {
        // Replays of a channel from a playlist other than the selected one are ignored without a
        // message.
        if (!requireUnlocked() || !allowParentalPlayback(channel.groupTitle)) return
        if (mutableUiState.value.selectedPlaylistId != channel.playlistId) return
        // The replay is typed as MOVIE with providerReplay set; savePlaybackProgress returns early
        // for such items, so replays store no progress.
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = PlayerItem(
                id = channel.id,
                name = programme.title,
                url = url,
                logoUrl = channel.logoUrl,
                groupTitle = channel.groupTitle,
                contentType = ChannelContentType.MOVIE,
                providerReplay = true,
            ),
        )
    }

    fun scheduleRecording(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, recordSeries: Boolean = false) {
        launchLoading {
            // Precise-alarm access is requested first. When it is denied, only a message is shown
            // and no job is created.
            val canLaunch = ServiceLocator.recordingScheduler.requestPreciseSchedulingAccess()
            if (!canLaunch) {
                mutableUiState.value = mutableUiState.value.copy(message = "Allow Alarms & reminders, then select Record again for precise scheduling")
                return@launchLoading
            }
            val job = recordingRepository.createJob(channel, programme, recordSeries)
            // The alarm is set for the job's effective start time, not the programme's listed
            // start.
            ServiceLocator.recordingScheduler.schedule(job.id, job.effectiveStartMillis)
            mutableUiState.value = mutableUiState.value.copy(message = if (recordSeries) "Series recording scheduled" else "Recording scheduled")
        }
    }

    fun cancelRecording(job: RecordingJob) {
        viewModelScope.launch {
            // The scheduled alarm is cancelled before the repository marks the job cancelled.
            ServiceLocator.recordingScheduler.cancel(job.id)
            recordingRepository.cancel(job.id)
        }
    }

    fun deleteRecording(job: RecordingJob) {
        viewModelScope.launch { recordingRepository.delete(job.id) }
    }

    fun deleteRecordingRule(rule: RecordingRule) {
        viewModelScope.launch { recordingRepository.deleteRule(rule.id) }
    }

    fun chooseRecordingDirectory() {
        // The picker is optional. When it is missing, or reports that it did not open, the message
        // below is shown.
        val opened = ServiceLocator.recordingDirectoryPicker?.pickRecordingDirectory { uri ->
            // A cancelled pick (null) keeps the current folder.
            uri?.let { viewModelScope.launch { applyRecordingDirectory(it) } }
        } ?: false
        if (!opened) showMessage("A recording folder picker is not available on this device")
    }

    fun updateRecordingSettings(updated: RecordingSettings) {
        // The repository is written first, so the flow changes only after the settings are stored.
        viewModelScope.launch {
            recordingRepository.updateSettings(updated)
            mutableRecordingSettings.value = updated
        }
    }

    fun playRecording(job: RecordingJob) {
        if (!requireUnlocked()) return
        // Returning showMessage's Unit ends the method with a message when the job has no output
        // file.
        val uri = job.outputUri ?: return showMessage("Recording file is unavailable")
        // Drop the ".part" marker that sits before the file extension
        val playableUri = uri.replace(Regex("(?i)\\.part(?=\\.[a-z0-9]+$)"), "")
        mutableUiState.value = mutableUiState.value.copy(
            message = null,
            currentPlayerItem = PlayerItem(
                job.id,
                job.title,
                playableUri,
                groupTitle = "Recordings",
                contentType = ChannelContentType.MOVIE,
                progressIdentity = "recording_${job.id}",
            ),
        )
    }

    /**
     * Stored per playlist under "playlist_group_filter_<id>". An empty set means no filter has
     * been saved.
     */
    fun selectedGroupsForPlaylist(playlistId: Long): Set<String> =
        settings.getStringSet(groupFilterKey(playlistId), emptySet())

    /**
     * Adds or removes one group, then stores the set through the full filter logic below.
     */
    fun setPlaylistGroupSelected(playlistId: Long, group: String, selected: Boolean) {
        val current = selectedGroupsForPlaylist(playlistId).toMutableSet()
        if (selected) current.add(group) else current.remove(group)
        setPlaylistGroupFilter(playlistId, current)
    }

    fun setPlaylistGroupFilter(playlistId: Long, groups: Set<String>) {
        // The known groups come from groupCounts.value, the counts currently loaded for the
        // browsed playlist and section, normalised by trimming, collapsing whitespace and
        // lowercasing.
        val knownGroupKeys = groupCounts.value.keys.map { normalizedGroupKey(it) }.toSet()
        // Entries are trimmed and blank ones dropped; converting to a set removes duplicates.
        val cleanedSelection = groups.map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        // If the all-groups marker is present, every other entry is discarded.
        val cleaned = if (cleanedSelection.contains("__DORBEZA_ALL_GROUPS__")) {
            setOf("__DORBEZA_ALL_GROUPS__")
        } else {
            cleanedSelection
        }
        val selectedKeys = cleaned.filter { it != "__DORBEZA_ALL_GROUPS__" }
            .map { normalizedGroupKey(it) }.toSet()
        // Selecting every known group is stored as the "all groups" marker
        val storeAsAll = cleaned.contains("__DORBEZA_ALL_GROUPS__") ||
            (knownGroupKeys.isNotEmpty() && selectedKeys.containsAll(knownGroupKeys))
        val storedSelection = if (storeAsAll) setOf("__DORBEZA_ALL_GROUPS__") else cleaned
        settings.putStringSet(groupFilterKey(playlistId), storedSelection)

        // The visible state changes only when the filtered playlist is the selected one.
        if (mutableUiState.value.selectedPlaylistId == playlistId) {
            val currentGroup = mutableUiState.value.selectedGroup
            val includesAll = storedSelection.contains("__DORBEZA_ALL_GROUPS__")
            // The current group is kept when the filter is "all", empty, contains the group, or
            // the group is "All" or "Favourites". For example, group "Sports" under a new filter
            // {"News"} becomes "All".
            val adjustedGroup = when {
                includesAll -> currentGroup
                storedSelection.isEmpty() -> currentGroup
                currentGroup in storedSelection -> currentGroup
                currentGroup in setOf("All", "Favourites") -> currentGroup
                else -> "All"
            }
            mutableUiState.value = mutableUiState.value.copy(
                selectedPlaylistGroups = storedSelection,
                selectedGroup = adjustedGroup,
            )
        }
    }

    /**
     * Zero or negative stored values mean there is no last playlist.
     */
    fun lastPlaylistId(): Long? = settings.getLong("last_playlist_id", 0L).takeIf { it > 0L }

    suspend fun restoreLastPlayedChannel(): Boolean {
        if (!requireUnlocked()) return false
        // Returns false when nothing is saved or access is locked.
        val saved = lastPlayedChannelStore.load() ?: return false
        val channel = repository.observeChannelById(saved.channelId).first()
        // A saved channel that is gone, moved to another playlist, or no longer live is discarded.
        // When its playlist simply cannot be opened yet, the saved state is kept.
        if (channel == null || channel.playlistId != saved.playlistId || channel.contentType != ChannelContentType.LIVE) {
            lastPlayedChannelStore.clear()
            return false
        }
        if (!canOpenPlaylist(channel.playlistId)) return false
        selectPlaylistFromLocal(channel.playlistId, notifyBackend = true)
        // The channel goes into the mini player, not currentPlayerItem, so restoring starts mini
        // playback instead of the full-screen player.
        mutableUiState.value = mutableUiState.value.copy(
            contentSection = livePlaybackSection(saved),
            selectedGroup = playbackGroup(channel, saved),
            query = "",
            currentPlayerItem = null,
            miniPlayerChannelId = channel.id,
            selectedChannelId = channel.id,
        )
        return true
    }

    internal fun livePlaybackSection(saved: LastPlayedChannelState?): ContentSection =
        if (saved?.contentSection == "SPORT") ContentSection.SPORT else ContentSection.LIVE

    internal fun playbackGroup(channel: ChannelFavouriteRow, saved: LastPlayedChannelState?): String = when {
        // "Favourites" is restored only while the channel is still a favourite. Otherwise the
        // channel's own group is used, and "All" when that group is blank. For example, a saved
        // "favourites" for a channel that was removed from favourites gives that channel's group,
        // such as "News".
        saved?.selectedGroup.equals("Favourites", ignoreCase = true) && channel.isFavourite -> "Favourites"
        saved?.selectedGroup.equals("All", ignoreCase = true) -> "All"
        else -> channel.groupTitle?.takeIf { it.isNotBlank() } ?: "All"
    }

    /**
     * Depends on playlists.value, which the second init block keeps collected.
     */
    fun canOpenPlaylist(id: Long): Boolean = playlists.value.any { it.id == id }

    fun setQuery(query: String) {
        // A blank query is applied at once and always allowed.
        if (query.isBlank()) {
            mutableUiState.value = mutableUiState.value.copy(query = query)
            return
        }
        viewModelScope.launch {
            // A non-blank query needs a SEARCH premium session. When one is refused, the previous
            // query stays unchanged.
            if (ServiceLocator.entitlements.beginSession(PremiumFeature.SEARCH)) {
                mutableUiState.value = mutableUiState.value.copy(query = query)
            }
        }
    }

    fun setGroup(group: String) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedGroup = group,
            query = if (group.equals("Favourites", ignoreCase = true)) "" else mutableUiState.value.query,
        )
    }

    fun selectChannel(row: ChannelFavouriteRow) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedChannelId = row.id,
        )
    }

    fun previewGuideChannel(row: ChannelFavouriteRow) {
        // Selects without setting miniPlayerChannelId, so playback does not change.
        mutableUiState.value = mutableUiState.value.copy(selectedChannelId = row.id)
        // Guide reload errors are swallowed; the selection still changes.
        viewModelScope.launch {
            runCatching {
                repository.reloadChannelEpg(row, mutableUiState.value.userAgent)
            }
        }
    }

    fun playInMini(row: ChannelFavouriteRow) {
        // Checks only parental rules before starting mini playback, then saves the channel for
        // restore before updating the ids.
        if (!allowParentalPlayback(row.groupTitle)) return
        rememberLastPlayedLiveChannel(row)
        mutableUiState.value = mutableUiState.value.copy(
            selectedChannelId = row.id,
            miniPlayerChannelId = row.id,
        )
        viewModelScope.launch {
            // After the state update, this coroutine notifies the backend, reloads this channel's
            // guide and records it as recent, in that order.
            backend.playbackStarted(row.name, row.groupTitle, false)

            // Refresh only this channel's guide; a failure here is ignored.
            runCatching {
                repository.reloadChannelEpg(row, mutableUiState.value.userAgent)
            }

            // Builds the entity that recordRecent needs from the row's fields.
            val channelEntity = ChannelEntity(
                id = row.id,
                playlistId = row.playlistId,
                name = row.name,
                streamUrl = row.streamUrl,
                logoUrl = row.logoUrl,
                groupTitle = row.groupTitle,
                tvgId = row.tvgId,
                tvgName = row.tvgName,
                contentType = row.contentType,
            )
            runCatching { repository.recordRecent(channelEntity) }
                .onFailure { throwable ->
                    println("Recent-channel update skipped: ${throwable.message.orEmpty()}")
                }
        }
    }


    fun reloadEpg() {
        launchLoading {
            // Without a selected playlist the block returns and shows no message.
            val playlistId = mutableUiState.value.selectedPlaylistId ?: return@launchLoading
            // Uses the mini-player channel, not selectedChannel. A forced per-channel reload is
            // tried first.
            val selectedChannel = miniPlayerChannel.value
            val perChannelRefresh = selectedChannel?.let {
                runCatching {
                    repository.reloadChannelEpg(
                        channel = it,
                        userAgent = mutableUiState.value.userAgent,
                        forceRefresh = true,
                    )
                }
            } ?: Result.success(0)

            // A failed per-channel reload counts as zero programmes added.
            val addedProgrammes = perChannelRefresh.getOrDefault(0)
            // Falls back to a full playlist reload when no channel was playing, the channel reload
            // failed, or it added nothing.
            if (addedProgrammes <= 0) {
                val fullRefresh = runCatching {
                    repository.reloadEpg(playlistId, mutableUiState.value.userAgent)
                }
                if (fullRefresh.isFailure) {
                    // The per-channel error is preferred over the full-reload error. The exception
                    // propagates out of the launchLoading block, and "EPG reloaded" is not shown.
                    throw perChannelRefresh.exceptionOrNull()
                        ?: fullRefresh.exceptionOrNull()
                        ?: IllegalStateException("No EPG data is available for this channel")
                }
            }

            mutableUiState.value = mutableUiState.value.copy(message = "EPG reloaded")
        }
    }

    fun setTheme(mode: ThemeMode) {
        // Only the in-memory state changes; nothing is written to settings here.
        mutableUiState.value = mutableUiState.value.copy(themeMode = mode)
    }

    fun setAutoPlayLast(enabled: Boolean) {
        // Persisted as 1 or 0; the theme only changes in-memory state.
        settings.putLong("auto_play_last_channel", if (enabled) 1L else 0L)
        mutableUiState.value = mutableUiState.value.copy(autoPlayLast = enabled)
    }

    fun setHardwareDecoding(enabled: Boolean) {
        // Stored as 1 or 0 and read back in init with a default of on.
        settings.putLong("hardware_decoding", if (enabled) 1 else 0)
        mutableUiState.value = mutableUiState.value.copy(hardwareDecoding = enabled)
    }

    fun setFrameRateMatching(enabled: Boolean) {
        // Stored as 1 or 0 and read back in init with a default of on.
        settings.putLong("frame_rate_matching", if (enabled) 1 else 0)
        mutableUiState.value = mutableUiState.value.copy(frameRateMatching = enabled)
    }

    fun setUserAgent(value: String) {
        // A blank value falls back to the default agent string.
        val ua = value.ifBlank { "IPTVSmartersPro" }
        settings.putString("user_agent", ua)
        mutableUiState.value = mutableUiState.value.copy(userAgent = ua)
    }

    suspend fun manageParentalAccess(pin: String, groups: Set<String>): String? {
        // The PIN must be 4 to 8 ASCII digits; otherwise the returned text is the error to show. A
        // return of null means success.
        if (pin.length !in 4..8 || !pin.all { it in '0'..'9' }) {
            return "Enter a 4–8 digit PIN."
        }
        val existingHash = settings.getString("parental_pin", null)
        // With no stored hash this call sets the PIN. It hashes on the Default dispatcher, saves
        // the hash and groups, and relocks at once so the new groups stop playing.
        if (existingHash == null) {
            val hash = kotlinx.coroutines.withContext(Dispatchers.Default) { parentalHash(pin) }
            settings.putString("parental_pin", hash)
            settings.putStringSet("parental_groups", groups)
            mutableUiState.value = mutableUiState.value.copy(
                parentalPinSet = true,
                parentalGroups = groups,
            )
            relockParentalAccess()
            return null
        }
        // Later calls verify the PIN against the stored hash before changing anything.
        val ok = kotlinx.coroutines.withContext(Dispatchers.Default) { verifyParentalPinAsync(pin, existingHash) }
        // A wrong PIN saves nothing, including the group list.
        if (!ok) return "Incorrect PIN."

        settings.putStringSet("parental_groups", groups)
        // A correct PIN saves the groups and unlocks playback of them until the timer below
        // relocks.
        mutableUiState.value = mutableUiState.value.copy(
            parentalUnlocked = true,
            parentalGroups = groups,
        )
        parentalRelockJob?.cancel()
        parentalRelockJob = viewModelScope.launch {
            // Waits 300,000 ms, which is five minutes, and then relocks.
            kotlinx.coroutines.delay(300000L)
            relockParentalAccess()
        }
        return null
    }

    fun relockParentalAccess() {
        // Computes the locked state first, so parentalBlocks below judges the items against the
        // locked state.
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
        // Shows a message and refuses when the group is blocked under the current state.
        if (!parentalBlocks(mutableUiState.value, group)) return true
        showMessage("This category is locked. Unlock it in Settings.")
        return false
    }

    fun setExternalPlayerForVod(enabled: Boolean) {
        // Stored as 1 or 0. playSeriesEpisode reads the in-memory flag to choose the external
        // player.
        settings.putLong("external_player_for_vod", if (enabled) 1 else 0)
        mutableUiState.value = mutableUiState.value.copy(externalPlayerForVod = enabled)
    }

    fun clearMessage() {
        mutableUiState.value = mutableUiState.value.copy(message = null)
    }

    fun showMessage(message: String) {
        // Replaces any message that is still showing.
        mutableUiState.value = mutableUiState.value.copy(message = message)
    }

    fun clearPortalPlaylistNavigation() {
        // Clears the flag that loadPushedPortalPlaylist sets after a pushed playlist loads.
        mutableUiState.value = mutableUiState.value.copy(
            portalPlaylistNavigatePending = false,
        )
    }

    fun openUploadM3uPage() {
        // -Ddorbeza.uploadPageUrl, where set, opens another upload page (a stand-in on this machine).
        platformServices.openUrl(System.getProperty("dorbeza.uploadPageUrl") ?: "https://player-app.example/upload-playlist/")
        // The message is shown whether or not the page actually opened.
        showMessage("Opening Upload M3U page...")
    }

    /**
     * Reloads the selected playlist from its saved M3U URL or Xtream details,
     * or syncs it from the portal when it is a portal playlist or none is available.
     */
    fun reloadSelectedUrlPlaylist(onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            if (!requireUnlocked()) return@launchLoading
            // The playlist is chosen from the current selection, then the saved last playlist,
            // then the first playlist.
            val selectedId = mutableUiState.value.selectedPlaylistId ?: lastPlaylistId() ?: playlists.value.firstOrNull()?.id
            val playlist = selectedId?.let { repository.getPlaylist(it) }
            val isPortalSource = playlist?.source?.startsWith("portal:", ignoreCase = true) == true
            // The portal path runs when there is no playlist or when its source begins with
            // "portal:".
            if (playlist == null || isPortalSource) {
                // The MAC comes from the source first. For example, "portal:AA:BB:CC" gives
                // "AA:BB:CC", since substringAfter splits at the first colon. The UI MAC comes
                // next, then the device's own MAC.
                val mac = playlist?.source
                    ?.takeIf { it.startsWith("portal:", ignoreCase = true) }
                    ?.substringAfter(':')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: mutableUiState.value.deviceMacAddress.takeIf { !it.isNullOrBlank() }
                    ?: deviceIdentity.macAddress()
                mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading playlist from portal...")
                val result = repository.syncPortalPlaylist(mac, ::publishPlaylistProgress)
                // A null result raises an error through error(). The text depends on whether a
                // playlist was found, and the exception leaves the launchLoading block.
                if (result == null) {
                    if (playlist != null) {
                        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading playlist from portal...")
                        error("No portal playlist assigned to $mac yet")
                    }
                    error("No saved M3U URL, Xtream details or portal playlist is available")
                }
                // -1 means the portal removed the playlist
                if (result == -1L) {
                    // The selection and channel are cleared and a message names the MAC. onDone is
                    // not called.
                    mutableUiState.value = mutableUiState.value.copy(
                        selectedPlaylistId = null,
                        message = "Portal playlist deleted for $mac",
                        selectedGroup = "All",
                        selectedChannelId = null
                    )
                    return@launchLoading
                }
                // selectPlaylist checks access again, then the import progress is marked complete
                // and the caller is given the id.
                selectPlaylist(result)
                finishPlaylistProgress()
                onDone(result)
                mutableUiState.value = mutableUiState.value.copy(message = "Portal playlist loaded for $mac")
                return@launchLoading
            }
            // Any other source type, such as DIRECT, fails the check with this message.
            check(playlist.sourceType == PlaylistSourceType.URL) { "Reload Playlist is only available for playlists loaded via an M3U URL or Xtream details." }
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Reloading saved playlist...")
            // The reload may return a different id, so the selection and onDone use the returned
            // value.
            val refreshedId = repository.reloadPlaylistFromUrl(playlist.id, ::publishPlaylistProgress)
            selectPlaylist(refreshedId)
            finishPlaylistProgress()
            onDone(refreshedId)
            mutableUiState.value = mutableUiState.value.copy(message = "Playlist reloaded from saved details")
        }
    }

    /**
     * Refreshes the expiry info of all saved playlists in the background; failures are ignored.
     */
    fun refreshPlaylistExpirations() {
        viewModelScope.launch {
            runCatching {
                // Works on the playlists.value snapshot taken when the coroutine runs. All
                // failures are swallowed.
                repository.refreshPlaylistExpirations(playlists.value)
            }
        }
    }

    fun refreshPlaylist(playlist: com.dorbeza.player.data.model.PlaylistEntity) {
        launchLoading {
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Refreshing playlist info...")
            // Errors are caught and turned into a message, so the launchLoading block itself ends
            // normally.
            val result = runCatching {
                if (playlist.source.startsWith("portal:", ignoreCase = true)) {
                    // Portal playlists refresh their metadata using the MAC after the "portal:"
                    // prefix; other playlists refresh only their expiry info.
                    val mac = playlist.source.removePrefix("portal:").trim()
                    repository.refreshPortalPlaylistMetadata(playlist.id, mac)
                } else {
                    repository.refreshPlaylistExpirations(listOf(playlist))
                }
            }
            if (result.isSuccess) {
                mutableUiState.value = mutableUiState.value.copy(message = "Playlist info refreshed")
            }
            result.exceptionOrNull()?.let {
                mutableUiState.value = mutableUiState.value.copy(message = "Refresh failed: ${it.message}")
            }
        }
    }

    fun syncPortal(silent: Boolean = false, onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            // The silent flag and callback are passed straight to syncPortalBody.
            syncPortalBody(silent, onDone)
        }
    }

    fun addPlaylistUrl(name: String, url: String, epgUrl: String? = null, onDone: (Long) -> Unit = {}) = launchLoading("Loading playlist…") {
        if (!requireUnlocked()) return@launchLoading
        // The progress callback object is given this view model.
        val id = repository.addPlaylistFromUrl(name, url, epgUrl, onProgress = AppViewModelAddPlaylistUrlProgress(this@AppViewModel))
        // selectPlaylist checks access again. finishPlaylistProgress marks the import complete
        // only if progress was published, and onDone comes last.
        selectPlaylist(id); finishPlaylistProgress()
        onDone(id)
    }

    /** Save an Xtream Codes account as a playlist. */
    fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null,
        onDone: (Long) -> Unit = {}
    ) = launchLoading("Loading playlist…") {
        // Checked inside the coroutine, so a locked app still passes through the loading state
        // before returning.
        if (!requireUnlocked()) return@launchLoading
        val id = repository.addXtreamPlaylist(
            name, hostUrl, username, password, epgUrl, AppViewModelAddXtreamPlaylistProgress(this@AppViewModel)
        )
        selectPlaylist(id); finishPlaylistProgress()
        onDone(id)
    }

    fun addPlaylistFile(name: String, uri: String, content: String, epgUrl: String? = null, onDone: (Long) -> Unit = {}) = launchLoading("Loading playlist…") {
        if (!requireUnlocked()) return@launchLoading
        // Adds a playlist from file content that has already been read, with an optional EPG URL.
        val id = repository.addPlaylistFromFile(name, uri, content, epgUrl, AppViewModelAddPlaylistFileProgress(this@AppViewModel))
        selectPlaylist(id); finishPlaylistProgress()
        onDone(id)
    }

    fun addDirectStream(name: String, url: String, onDone: (Long) -> Unit = {}) = launchLoading {
        if (!requireUnlocked()) return@launchLoading
        // Direct streams publish no import progress, so finishPlaylistProgress is not called.
        val id = repository.addDirectStream(name, url)
        selectPlaylist(id)
        onDone(id)
    }

    fun deletePlaylist(id: Long) = launchLoading {
        // The selection and saved last id are cleared only when they point at the deleted
        // playlist.
        repository.deletePlaylist(id)
        if (mutableUiState.value.selectedPlaylistId == id) mutableUiState.value = mutableUiState.value.copy(selectedPlaylistId = null)
        if (lastPlaylistId() == id) settings.remove("last_playlist_id")
    }

    /** Delete every playlist, cancel all pending and active recordings, and clear the playlist and favourite backups. */
    fun deleteAllPlaylists() = launchLoading {
        // Scheduler alarms for pending and active jobs are cancelled before the playlists are
        // deleted.
        recordingRepository.pendingJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
        recordingRepository.activeJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
        repository.deleteAllPlaylists()
        // The backups are removed explicitly, because the playlists collector in init does not
        // write an empty list.
        settings.remove("playlist_backup")
        settings.remove("favourite_backup")
        // The group and channel selections are cleared along with the playlist, since
        // all of them belonged to deleted playlists.
        mutableUiState.value = mutableUiState.value.copy(
            selectedPlaylistId = null,
            selectedGroup = "All",
            selectedChannelId = null
        )
        // Removed after the state update, so lastPlaylistId returns null from here on.
        settings.remove("last_playlist_id")
    }

    fun clearRecent() = launchLoading { repository.clearRecent() }

    fun toggleFavourite(row: ChannelFavouriteRow) {
        viewModelScope.launch {
            // row.isFavourite is the value before the toggle, so !row.isFavourite below means this
            // call adds the favourite.
            repository.setFavourite(row, mutableUiState.value.selectedPlaylistId, !row.isFavourite)
            // When a movie or series is added to favourites, build its taste
            // genome and fold it into the taste profile.
            if (!row.isFavourite && (row.contentType == com.dorbeza.player.data.model.ChannelContentType.MOVIE ||
                    row.contentType == com.dorbeza.player.data.model.ChannelContentType.SERIES)) {
                // Only adding a movie or series updates the taste profile. If no metadata is found
                // the coroutine ends, skipping engagement and the recommendation tick.
                val meta = com.dorbeza.player.data.metadata.VodMetadataLookup.find(row.name, row.groupTitle, row.contentType) ?: return@launch
                // For example, a MOVIE named "Heat" gives the key "MOVIE|heat".
                val titleKey = row.contentType.name + "|" + row.name.lowercase(Locale.UK)
                val genome = com.dorbeza.player.data.repository.TasteGenomeEngine.extractGenome(titleKey, meta, repository.database)
                com.dorbeza.player.data.repository.TasteGenomeEngine.updateProfile(genome, repository.database)
                // Record the add as engagement; a failure here is ignored.
                runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
                // Bumping the tick makes recommendedMovies recompute with the updated profile.
                recommendationTick.value += 1
            }
        }
    }

    fun moveFavourite(channel: ChannelFavouriteRow, direction: Int) {
        viewModelScope.launch {
            val list = channels.value
            // Swaps the channel with its neighbour in the current list; direction -1 moves it up
            // and +1 moves it down.
            val index = list.indexOfFirst { it.id == channel.id }
            val target = index + direction
            // Moves past either end, and channels not in the list, are ignored.
            if (index < 0 || target !in list.indices) return@launch
            val ids = list.map { it.id }.toMutableList()
            ids[index] = list[target].id
            // For example, ids [5, 8, 9] with channel 8 and direction +1 become [5, 9, 8]. The
            // whole id list is then passed to the repository.
            ids[target] = channel.id
            repository.reorderFavourites(ids)
        }
    }

    /**
     * resumeDecisionMade is false here, unlike resumeVod and playVodFromStart.
     */
    fun play(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = false)

    fun resumeVod(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = true)

    fun playVodFromStart(row: ChannelFavouriteRow) {
        // Clears stored progress for the row's URL and title identity before starting, so playback
        // begins at zero.
        startPlaybackOver(row)
        play(row, resumeDecisionMade = true)
    }

    private fun play(row: ChannelFavouriteRow, resumeDecisionMade: Boolean) {
        // Checks access and parental rules, then saves the channel for restore if it is live.
        if (!requireUnlocked() || !allowParentalPlayback(row.groupTitle)) return
        rememberLastPlayedLiveChannel(row)
        // Only live rows get a current item here; other content types clear it while still
        // becoming selected, and get theirs once the playable URL is resolved.
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = if (row.contentType == ChannelContentType.LIVE) {
            PlayerItem(row.id, row.name, row.streamUrl, row.logoUrl, row.groupTitle, row.contentType, resumeDecisionMade = resumeDecisionMade)
        } else null,
            selectedChannelId = row.id
        )
        // The rest of playback for the row continues in a coroutine through
        // AppViewModelPlayLambda.
        viewModelScope.launch { AppViewModelPlayLambda(row, this@AppViewModel, resumeDecisionMade)() }
    }

    // Starts playback of a series episode, either in an external player or in the built-in player.
    fun playSeriesEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode) {
        // Checks parental rules before the access state, which is the reverse of play.
        if (!allowParentalPlayback(row.groupTitle)) return
        if (!requireUnlocked()) return
        // For example, "Show - S1 E2: Pilot". The same text is the display name and the input for
        // the episode's progress identity.
        val episodeName = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        // With the external player, no progress is tracked and the episode is recorded as recent
        // only if the player opened.
        if (mutableUiState.value.externalPlayerForVod) {
            val opened = platformServices.openExternalPlayer(episode.streamUrl, episodeName)
            mutableUiState.value = mutableUiState.value.copy(
                message = if (opened) "Opened in external player" else "No external video player is installed",
                currentPlayerItem = null
            )
            if (opened) {
                viewModelScope.launch {
                    repository.recordRecent(
                        ChannelEntity(
                            row.id, row.playlistId, episodeName, episode.streamUrl, row.logoUrl,
                            row.groupTitle, row.tvgId, row.tvgName, row.contentType
                        )
                    )
                }
            }
            return
        }

        // Two identities are built: one for the episode and one for the whole series. Saving
        // progress writes both, so the series can be resumed from its latest episode.
        val identity = playbackProgressIdentity(row.contentType, episodeName, row.groupTitle)
        val parentIdentity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        // Reads the most recently updated of the URL-key record and the identity record.
        val progress = playbackProgress(row.contentType, episode.streamUrl, identity)
        println(
            "DorbeZaProgress: load episode title=\"$episodeName\" position=${progress.positionMs}" +
                " duration=${progress.durationMs} played=${progress.wasPlayed} finished=${progress.finished}"
        )
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = PlayerItem(
                row.id, episodeName, episode.streamUrl, row.logoUrl, row.groupTitle,
                row.contentType, identity, parentIdentity, progress.positionMs, progress.durationMs,
                progress.wasPlayed, progress.finished,
                seriesParent = row,
                seriesEpisode = episode
            ),
            selectedChannelId = row.id
        )

        // Load the sibling episodes and attach them if the same episode is still playing.
        viewModelScope.launch {
            // Episode loading failures give an empty list.
            val episodes = runCatching { repository.seriesEpisodes(row) }.getOrDefault(emptyList())
            val current = mutableUiState.value.currentPlayerItem
            // The list is attached only when the same episode of the same series is still playing,
            // so a later selection is not overwritten.
            if (current != null && current.url == episode.streamUrl && current.seriesParent?.id == row.id) {
                mutableUiState.value = mutableUiState.value.copy(
                    currentPlayerItem = current.copy(seriesEpisodes = episodes)
                )
            }
        }

        viewModelScope.launch {
            // Notifies the backend, records the episode as recent, records engagement and bumps
            // the recommendation tick, in that order.
            backend.playbackStarted(episodeName, row.groupTitle, true)
            repository.recordRecent(
                ChannelEntity(
                    row.id, row.playlistId, episodeName, episode.streamUrl, row.logoUrl,
                    row.groupTitle, row.tvgId, row.tvgName, row.contentType
                )
            )
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            recommendationTick.value = recommendationTick.value + 1
        }
    }

    fun playNextSeriesEpisode(current: PlayerItem, next: SeriesEpisode) {
        if (!requireUnlocked()) return
        // Ignored unless the item passed in is still the one playing.
        if (mutableUiState.value.currentPlayerItem?.url != current.url || mutableUiState.value.currentPlayerItem?.seriesEpisode != current.seriesEpisode) return
        val parent = current.seriesParent ?: return
        val expected = nextSeriesEpisode(current.seriesEpisodes, current.seriesEpisode)
        // The requested episode must be exactly the one nextSeriesEpisode picks from the attached
        // list, so a stale request cannot skip ahead.
        if (expected != next) return
        val nextName = "${parent.name} - S${next.season} E${next.episodeNumber}: ${next.title}"
        val nextIdentity = playbackProgressIdentity(parent.contentType, nextName, parent.groupTitle)
        val parentIdentity = playbackProgressIdentity(parent.contentType, parent.name, parent.groupTitle)
        // The new item starts with zeroed position and duration and keeps the parent row and the
        // episode list.
        val nextItem = PlayerItem(
            id = parent.id,
            name = nextName,
            url = next.streamUrl,
            logoUrl = parent.logoUrl,
            groupTitle = parent.groupTitle,
            contentType = parent.contentType,
            progressIdentity = nextIdentity,
            parentProgressIdentity = parentIdentity,
            0L,
            0L,
            false,
            false,
            true,
            seriesParent = parent,
            seriesEpisode = next,
            seriesEpisodes = current.seriesEpisodes
        )
        // Unlike playSeriesEpisode, this also sets the mini-player channel to the series.
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = nextItem,
            selectedChannelId = parent.id,
            miniPlayerChannelId = parent.id
        )
        viewModelScope.launch {
            backend.playbackStarted(nextName, parent.groupTitle, true)
            repository.recordRecent(
                ChannelEntity(
                    id = parent.id,
                    playlistId = parent.playlistId,
                    name = nextName,
                    streamUrl = next.streamUrl,
                    logoUrl = parent.logoUrl,
                    groupTitle = parent.groupTitle,
                    tvgId = parent.tvgId,
                    tvgName = parent.tvgName,
                    contentType = parent.contentType
                )
            )
            runCatching { mooreMetrics.recordEngagement(parent.name, parent.contentType) }
            recommendationTick.value++
        }
    }

    fun playAdjacentInCurrentGroup(direction: Int) {
        val rows = channels.value
        if (rows.isEmpty()) return
        // The current position is taken from the full-screen item, then the mini player, then the
        // selected channel.
        val currentId = mutableUiState.value.currentPlayerItem?.id
            ?: mutableUiState.value.miniPlayerChannelId
            ?: mutableUiState.value.selectedChannelId
        // An id that is not in the list counts as index 0.
        val currentIndex = rows.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        // Wraps around both ends. For example, with 10 rows at index 0, direction -1 gives index
        // 9.
        val nextIndex = (currentIndex + direction).floorMod(rows.size)
        play(rows[nextIndex])
    }

    fun playChannelNumber(number: Int) {
        // Channel numbers are 1-based positions in the current list; number 1 is index 0.
        val row = channels.value.getOrNull(number - 1) ?: run {
            showMessage("Channel $number is unavailable in this group")
            return
        }
        // Movie and series rows at that position are refused with the same message.
        if (row.contentType != ChannelContentType.LIVE) {
            showMessage("Channel $number is unavailable in this group")
            return
        }
        play(row)
    }

    fun playRecent(recent: RecentStreamEntity) {
        if (!requireUnlocked()) return
        if (!allowParentalPlayback(recent.groupTitle)) return
        // The rest runs in a coroutine through AppViewModelPlayRecentLambda.
        viewModelScope.launch { AppViewModelPlayRecentLambda(recent, this@AppViewModel)() }
    }

    fun savePlaybackProgress(item: PlayerItem, positionMs: Long, durationMs: Long, finished: Boolean) {
        // Live streams and provider replays store no progress.
        if (item.providerReplay || item.contentType == ChannelContentType.LIVE) return
        val duration = durationMs.coerceAtLeast(0L)
        // Clamps the position to 0 through the duration, or to no upper limit when the duration is
        // unknown (0).
        val position = positionMs.coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
        // An unfinished save under 5 seconds is skipped when the stored position is already 5
        // seconds or more, so an early save near the start does not wipe a resume point.
        if (!finished && position < 5_000L) {
            val existing = playbackProgress(item.contentType, item.url, item.progressIdentity)
            if (existing.positionMs >= 5_000L) {
                println("""DorbeZaProgress: skip zero overwrite title="${item.name}" existing=${existing.positionMs}""")
                return
            }
        }
        // Counts as finished within 30 seconds of the end once at least 60 seconds have played.
        // For example, duration 5,400,000 and position 5,380,000 leave 20,000 ms, so the item is
        // finished and 0 is saved. A 40-second clip at 35,000 is under 60,000, so it is not
        // finished.
        val logicallyFinished = finished || (duration > 0L && duration - position <= 30_000L && position >= 60_000L)
        val savedPosition = if (logicallyFinished) 0L else position
        // The same values are written under the URL key and each non-blank identity, so a lookup
        // by any of them agrees.
        val keys = buildSet {
            add(playbackProgressUrlKey(item.contentType, item.url))
            if (item.progressIdentity.isNotBlank()) add(item.progressIdentity)
            if (item.parentProgressIdentity.isNotBlank()) add(item.parentProgressIdentity)
        }
        println("""DorbeZaProgress: save title="${item.name}" position=$position duration=$duration finished=$logicallyFinished keys=${keys.size}""")
        // The index lists every progress key written so far; each save adds its keys.
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", savedPosition)
            settings.putLong("${key}_duration", duration)
            settings.putLong("${key}_played", 1L)
            settings.putLong("${key}_finished", if (logicallyFinished) 1L else 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        if (item.parentProgressIdentity.isNotBlank()) {
            // Keeps the latest URL under the series-level identity.
            settings.putString("${item.parentProgressIdentity}_url", item.url)
        }
        settings.putStringSet("vod_progress_index", index)
    }

    fun startPlaybackOver(item: PlayerItem) {
        // Resets every progress key of the item to zero but keeps its played flag, and removes the
        // series-level URL.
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

    private fun startPlaybackOver(row: ChannelFavouriteRow) {
        // The row form uses the URL key and the title-and-group identity, marks them played, and
        // removes a stored URL for each key.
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
            settings.remove("${key}_url")
            index += key
        }
        settings.putStringSet("vod_progress_index", index)
    }

    fun playbackProgressFor(row: ChannelFavouriteRow): PlaybackProgress {
        // Uses the same title-and-group identity that startPlaybackOver(row) resets.
        val identity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        return playbackProgress(row.contentType, row.streamUrl, identity)
    }

    fun playbackProgressForEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode): PlaybackProgress {
        // Builds the same episode name as playSeriesEpisode, so both read and write the same
        // identity.
        val episodeName = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        val identity = playbackProgressIdentity(row.contentType, episodeName, row.groupTitle)
        return playbackProgress(row.contentType, episode.streamUrl, identity)
    }

    fun closePlayer() {
        // Only the full-screen item is cleared; the mini player keeps running.
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null)
    }

    fun closeLivePlayerKeepingChannel(channelId: Long) {
        // Moves playback from full screen back to the mini player on the given channel.
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = null,
            selectedChannelId = channelId,
            miniPlayerChannelId = channelId
        )
    }

    fun requestStopPlayback() {
        // Observers react to the token changing, so each call counts as a new stop request even
        // when nothing else changes.
        mutableUiState.value = mutableUiState.value.copy(
            stopRequestToken = mutableUiState.value.stopRequestToken + 1
        )
    }

    fun leavePlaybackScreen() {
        // Clears both the full-screen item and the mini player, but keeps the selection.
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
        // An existing start keeps its value. The 20-day policy is written only when no policy is
        // stored yet.
        val existing = settings.getLong("trial_started_at", 0L)
        if (existing > 0L) {
            if (settings.getLong("trial_policy_days", 0L) == 0L) {
                settings.putLong("trial_policy_days", 20L)
            }
            return existing
        }
        // First launch stores the current time and a 10-day policy.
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
        // Reads the entitlement snapshot synchronously, so the UI reflects only what the
        // entitlements already know.
        val access = entitlements.state.value
        val effectiveLocalActivated = entitlements.verifiedAccessNow()
        // appActivated is true only when access is available and the tier is "paid".
        val effectiveCarrierActivated = access.available &&
            access.tier == "paid"
        val effectiveServerActivated = access.enabled
        val effectiveTrialDays = access.daysRemaining

        // Without verified access, both the full-screen item and the mini player are cleared.
        mutableUiState.value = current.copy(
            trialDaysRemaining = effectiveTrialDays,
            appEnabled = effectiveServerActivated,
            appActivated = effectiveCarrierActivated,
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
        // Passes true to force the refresh before the state is rebuilt. The returned Job lets
        // callers wait for it.
        entitlements.refresh(true)
        refreshTrialState()
    }

    internal fun requireUnlocked(silent: Boolean = false): Boolean {
        // Rebuilds the entitlement state first, so the answer is never older than this call.
        refreshTrialState()
        val current = mutableUiState.value
        if (current.canUseApp) return true
        // A silent check, as used by pushed playlist loads, refuses without changing the message.
        // Otherwise the portal's activation message is shown when present.
        if (!silent) {
            mutableUiState.value = current.copy(
                message = current.activationMessage
                    ?: "Trial ended. Activate DorbeZa at https://activation.example/activate/ to continue.",
            )
        }
        return false
    }

    // Polls the portal every 30 seconds while in the foreground; after a failed
    // heartbeat the wait doubles up to 5 minutes. A wake signal ends the wait early.
    private fun startPortalHeartbeat() {
        viewModelScope.launch {
            // After a failed heartbeat the wait doubles up to 300,000 ms. Successive failures wait
            // 30, 60, 120, 240, then 300 seconds, and a success resets the wait to 30 seconds.
            var nextInterval = 30_000L
            while (true) {
                if (!portalForeground) {
                    // Blocks until setPortalForeground sends a wake. continue then checks the flag
                    // again, so a background wake does not trigger a poll.
                    portalWake.receive()
                    continue
                }
                val status = refreshPortalStatus()
                checkReleaseNotice(status)
                val interval = if (status != null) {
                    nextInterval = 30_000L
                    nextInterval
                } else {
                    nextInterval.also {
                        nextInterval = (it * 2)
                            .coerceAtMost(300_000L)
                    }
                }
                // A wake ends the wait early; a timeout returns null and the loop polls again.
                withTimeoutOrNull(interval) { portalWake.receive() }
            }
        }
    }

    private suspend fun refreshPortalStatus(): PortalStatus? {
        val current = mutableUiState.value
        // Uses the UI MAC, or the device's own MAC when that is blank.
        val portalMacAddress = current.deviceMacAddress.ifBlank {
            deviceIdentity.macAddress()
        }
        // Sends the MAC, identity key, trial start as UTC text and the remaining days. A null
        // result means the portal did not answer.
        val status = repository.heartbeatPortal(
            portalMacAddress,
            deviceIdentity.identityKey(),
            "1.9.6",
            isoDate(current.trialStartedAt),
            current.trialDaysRemaining,
        )
        // Without an answer the portal is marked offline and entitlements fall back to their own
        // refresh. No release or playlist processing happens.
        if (status == null) {
            // No portal answer: refresh entitlements and mark the server state
            // as not ready.
            ServiceLocator.entitlements.refresh()
            mutableUiState.value = mutableUiState.value.copy(
                portalOnline = false,
            )
            refreshTrialState()
            return null
        }

        // Adopt the canonical MAC the portal reports for this device.
        status.canonicalMac
            ?.takeIf { it != mutableUiState.value.deviceMacAddress }
            ?.let { canonicalMac ->
                deviceIdentity.adoptMacAddress(canonicalMac)
                // The UI is updated after the device identity adopts the new MAC, so later
                // heartbeats send the portal's value.
                mutableUiState.value = mutableUiState.value.copy(deviceMacAddress = canonicalMac)
            }
        // The portal values are applied and the UI is rebuilt before the entitlement refresh
        // below.
        ServiceLocator.entitlements.acceptPortalStatus(
            status.activated,
            status.enabled,
            status.trialDaysRemaining,
        )
        refreshTrialState()

        // Yield, then refresh entitlements before applying the portal status again.
        yield()
        ServiceLocator.entitlements.refresh()

        // Applied again after the refresh, so the portal's values are the last ones the
        // entitlements receive.
        ServiceLocator.entitlements.acceptPortalStatus(
            status.activated,
            status.enabled,
            status.trialDaysRemaining,
        )
        serverTrialDaysRemaining = status.trialDaysRemaining
        // The lambda writes settings as side effects while it builds the new state.
        mutableUiState.value = mutableUiState.value.let { localState ->
            val policyDays = status.trialPolicyDays
                ?.takeIf { it == 10 || it == 20 }
            // Only 10 or 20 are stored as the trial policy; other values leave the stored policy
            // unchanged.
            if (policyDays != null) {
                settings.putLong("trial_policy_days", policyDays.toLong())
            }
            val portalTrialExpiry = status.trialExpiresAt
                ?.let(::parseIsoDate)
                ?.takeIf { it > 0L }
            // An expiry that cannot be parsed, or is not positive, is not stored.
            portalTrialExpiry?.let {
                settings.putLong("trial_expires_at", it)
            }
            settings.putLong("app_activated", if (status.activated) 1L else 0L)
            // The activation time comes from the portal value, then the stored value, then the
            // current time. When not activated it is 0, and the stored value is left as it was.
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
            if (activatedAt > 0L) settings.putLong("activated_at", activatedAt)
            localState.copy(
                appEnabled = status.enabled,
                appActivated = status.activated,
                activatedAt = activatedAt,
                portalOnline = true,
                activationMessage = status.message,
            )
        }
        refreshTrialState()
        // The request key is the portal's request time, or "pending" when it has none. Each
        // distinct key is loaded at most once, and never while a load is running.
        if (status.playlistRefreshAvailable) {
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

    private suspend fun loadPushedPortalPlaylist(requestKey: String) {
        // Locked access returns silently, before any loading state is set.
        if (!requireUnlocked(silent = true)) return
        portalPlaylistRefreshInProgress = true
        mutablePlaylistImportProgress.value = PlaylistImportProgress()
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading uploaded playlist...", portalPlaylistLoading = true)
        runCatching {
            repository.syncPortalPlaylist(
                macAddress = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() },
                onProgress = { progress -> mutablePlaylistImportProgress.value = progress }
            )
        }.onSuccess { playlistId ->
            lastPortalPlaylistRefreshRequest = requestKey
            if (playlistId == -1L) {
                // -1 means the playlist was deleted on the portal.
                mutableUiState.value = mutableUiState.value.copy(
                    message = "Portal playlist deleted",
                    selectedPlaylistId = null,
                    selectedChannelId = null
                )
            } else {
                // A null id records the key but selects nothing. A real id is selected and sets
                // portalPlaylistNavigatePending for the UI.
                playlistId?.let { id ->
                    selectPlaylist(id)
                    mutableUiState.value = mutableUiState.value.copy(message = "Uploaded playlist loaded", portalPlaylistNavigatePending = true)
                }
            }
        }.onFailure { error ->
            backend.recordNonFatal(error, "portal_playlist_push")
            // Failures are reported to the backend twice, once as a non-fatal error and once for
            // diagnosis, then shown to the user.
            backend.diagnoseIssue("portal_playlist_push", mapOf("message" to (error.message ?: "Unknown error")))
            mutableUiState.value = mutableUiState.value.copy(message = error.message ?: "Could not load uploaded playlist")
        }
        // The cleanup runs after both success and failure, clearing the progress, the loading flag
        // and the guard.
        mutablePlaylistImportProgress.value = null
        mutableUiState.value = mutableUiState.value.copy(portalPlaylistLoading = false)
        portalPlaylistRefreshInProgress = false
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private fun isoDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // Formats in UTC, so the literal Z suffix holds. For example, 0 gives
        // "1970-01-01T00:00:00Z".
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(millis))

    /**
     * Returns epoch millis, or null when the text does not parse.
     */
    private fun parseIsoDate(value: String): Long? = runCatching {
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US).apply {
            // Handles both '+00:00' and 'Z' suffixes
        }.parse(value)?.time
    }.getOrNull()

    private fun launchLoading(loadingMessage: String = "Working…", block: suspend () -> Unit) {
        // Fire-and-forget: the caller gets no Job, and launchLoadingBody receives the message and
        // the block.
        viewModelScope.launch { launchLoadingBody(loadingMessage, block) }
    }

    fun setPictureInPictureMode(isPip: Boolean) {
        mutableUiState.value = mutableUiState.value.copy(isInPictureInPictureMode = isPip)
    }

    private fun rememberLastPlayedLiveChannel(channel: ChannelFavouriteRow) {
        // Only live channels are saved. The group and section are taken from the state before play
        // changes it.
        if (channel.contentType != ChannelContentType.LIVE) return
        val state = mutableUiState.value
        lastPlayedChannelStore.save(
            LastPlayedChannelState(
                channelId = channel.id,
                playlistId = channel.playlistId,
                selectedGroup = state.selectedGroup,
                contentSection = state.contentSection.name
            )
        )
    }

    internal fun playbackProgress(contentType: ChannelContentType, streamUrl: String, identity: String = ""): PlaybackProgress {
        // Live content has no progress and always gets the empty default.
        if (contentType == ChannelContentType.LIVE) return PlaybackProgress()
        // Reads the URL-key and identity records and keeps the one with the newest updatedAt.
        // Missing keys read as zeros with updatedAt 0, so the empty default appears only when
        // neither key exists.
        return listOfNotNull(playbackProgressUrlKey(contentType, streamUrl), identity.takeIf { it.isNotBlank() })
            .map { key ->
                PlaybackProgress(
                    positionMs = settings.getLong("${key}_position", 0L).coerceAtLeast(0L),
                    durationMs = settings.getLong("${key}_duration", 0L).coerceAtLeast(0L),
                    wasPlayed = settings.getLong("${key}_played", 0L) == 1L,
                    finished = settings.getLong("${key}_finished", 0L) == 1L,
                    updatedAt = settings.getLong("${key}_updated", 0L)
                )
            }
            .maxByOrNull { it.updatedAt }
            ?: PlaybackProgress()
    }

    private fun playbackProgressUrlKey(contentType: ChannelContentType, streamUrl: String): String =
        "vod_progress_${contentType.name.lowercase(java.util.Locale.UK)}_${stablePositiveHash(streamUrl)}"

    internal fun playbackProgressIdentity(contentType: ChannelContentType, title: String, subtitle: String?): String =
        "vod_progress_${contentType.name.lowercase(java.util.Locale.UK)}_${stablePositiveHash("${title.normalizedProgressText()}|${subtitle.orEmpty().normalizedProgressText()}")}"

    private fun stablePositiveHash(value: String): Long {
        // Starts from a fixed seed and folds in each character as hash × 31 plus the character
        // code. Long overflow wraps, so the result depends only on the text.
        var hash = 1125899906842597L
        for (char in value) {
            hash = 31L * hash + char.code
        }
        // Masking the sign bit keeps the result non-negative, so the keys contain no minus sign.
        return hash and Long.MAX_VALUE
    }

    /**
     * The keys are exactly what markReleaseNotified adds to the seen set.
     */
    data class ReleaseNotice(
        val version: String?,
        val playCode: Int?,
        val keys: Set<String>
    )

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
         * 21,600,000 ms, the same six hours that the literal in startEpgAutoRefresh uses.
         */
        private const val EPG_AUTO_REFRESH_MS: Long = 6 * 60 * 60 * 1_000L
        private const val TRIAL_DAYS: Int = 10
        private const val LEGACY_TRIAL_DAYS: Int = 20

        /**
         * For example, playlist 42 gives "playlist_group_filter_42".
         */
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}

/**
 * The same text that setPlaylistGroupFilter stores as the all-groups marker.
 */
private const val ALL_GROUPS_FILTER = "__DORBEZA_ALL_GROUPS__"

/**
 * For example, "Heat (1995) 1080p HEVC" becomes "heat (1995)". The quality tags are replaced by
 * spaces, then the spaces are collapsed and trimmed.
 */
internal fun String.normalizedProgressText(): String =
    lowercase(Locale.UK)
        .replace(Regex("\\b(2160p|1080p|720p|4k|uhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\\b"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Wraps negative values into 0 until size. For example, (-1).floorMod(10) is 9. A size of 0
 * throws, so callers check for an empty list first.
 */
internal fun Int.floorMod(size: Int): Int = ((this % size) + size) % size

internal fun ContentSection.toChannelContentType(): ChannelContentType =
    when (this) {
        ContentSection.LIVE -> ChannelContentType.LIVE
        ContentSection.MOVIES -> ChannelContentType.MOVIE
        ContentSection.SERIES -> ChannelContentType.SERIES
        // Sport maps to LIVE, so the sport section shares the live queries and group counts.
        ContentSection.SPORT -> ChannelContentType.LIVE
    }

private fun ChannelFavouriteRow.matchesContentSection(section: ContentSection): Boolean =
    when (section) {
        ContentSection.LIVE -> contentType == ChannelContentType.LIVE
        ContentSection.MOVIES -> contentType == ChannelContentType.MOVIE
        ContentSection.SERIES -> contentType == ChannelContentType.SERIES
        // A sport row must be live, with a sport word in its group title or in its name.
        ContentSection.SPORT ->
            contentType == ChannelContentType.LIVE &&
                ((groupTitle ?: "").isSportGroup() || name.isSportGroup())
    }

internal fun String.isAdultGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    // Substring matching on the lowercased text. For example, "Adult Movies" and "XXX" both match.
    return clean.contains("for adults") ||
        clean.contains("adult") ||
        clean.contains("18+") ||
        clean.contains("xxx") ||
        clean.contains("porn") ||
        clean.contains("sex") ||
        clean.contains("erotic") ||
        clean.contains("onlyfans")
}

internal fun String.isSportGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    // Substring matching, so "Premier League" and "F1 Live" count as sport.
    return listOf(
        "sport",
        "sports",
        "football",
        "soccer",
        "tennis",
        "golf",
        "cricket",
        "rugby",
        "boxing",
        "ufc",
        "f1",
        "formula",
        "racing",
        "dazn",
        "sky sports",
        "espn",
        "bein",
        "premier"
    ).any { clean.contains(it) }
}

private fun String.isLinearMovieChannelGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    // Also matches a country code followed by a separator, such as "uk: cinema" or "us | ppv".
    return clean.contains("sky cinema") ||
        clean.contains(" ppv") ||
        clean.contains("ppv ") ||
        clean.contains("on air") ||
        clean.contains("24/7") ||
        clean.contains("live tv") ||
        clean.contains(" channel") ||
        Regex("\\b(uk|us|usa|ca|au|nz|ie)\\s*[|:-]", RegexOption.IGNORE_CASE).containsMatchIn(clean)
}

internal fun String.isAdultVodGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    // Uses the same word list as isAdultGroup.
    return clean.contains("for adults") ||
        clean.contains("adult") ||
        clean.contains("18+") ||
        clean.contains("xxx") ||
        clean.contains("porn") ||
        clean.contains("sex") ||
        clean.contains("erotic") ||
        clean.contains("onlyfans")
}

// Lower ranks sort first; dated "top" multi-language groups rank newest years highest.
internal fun String.movieGroupRank(): Int {
    val clean = lowercase(Locale.UK)
    // A year counts only as a standalone 20xx word.
    val year = Regex("\\b(20\\d{2})\\b").find(clean)?.value?.toIntOrNull()
    return when {
        clean.contains("[multi-lang]") && clean.contains("top") && year != null ->
            10 + (2035 - year).coerceIn(0, 50)
        clean.contains("multi-lang") && clean.contains("top") && year != null ->
            10 + (2035 - year).coerceIn(0, 50)
        clean.contains("[multi-lang]") && clean.contains("movie") -> 80
        clean.contains("multi-lang") && clean.contains("movie") -> 80
        clean.contains("new release") -> 90
        clean.contains("netflix") -> 100
        clean.contains("disney") -> 110
        clean.contains("christmas") -> 120
        clean.contains("collection") -> 130
        // Adult groups rank 900, after the default 300. An earlier branch that matches, such as
        // one containing "netflix", wins first.
        isAdultGroup() -> 900
        else -> 300
    }
}

/**
 * The code must stand alone between the start or end and a pipe, colon, hyphen or space. For
 * example, "en | action" matches but "french" does not.
 */
private val VOD_ENGLISH_MARKER = Regex("(^|[|:\\-\\s])(en|uk|us|usa|gb|ca|au|nz|ie)(?=$|[|:\\-\\s])")

/**
 * The code must sit between pipes. For example, "| de |" matches, but "de action" does not.
 */
private val VOD_NON_ENGLISH_TAG =
    Regex("\\|\\s*(in|ir|ph|de|es|fr|it|ar|tr|ru|pt|pl|ro|gr|nl|hu|cz|se|no|dk|fi|br|mx|cn|kr|jp|th|vn|pk|af|il)\\s*\\|")

/**
 * Partial stems such as "telug" and "portug" match longer forms like "telugu" and "portuguese".
 */
private val VOD_NON_ENGLISH_NAMES = listOf(
    "tamil",
    "telug",
    "malayalam",
    "kannada",
    "hindi",
    "punjabi",
    "bengali",
    "marathi",
    "bhojpuri",
    "urdu",
    "bollywood",
    "persian",
    "farsi",
    "arabic",
    "turkish",
    "kurdish",
    "somali",
    "russian",
    "polish",
    "romania",
    "hungar",
    "greek",
    "german",
    "deutsch",
    "french",
    "spanish",
    "espanol",
    "latino",
    "italian",
    "portug",
    "brasil",
    "dutch",
    "swedish",
    "norweg",
    "danish",
    "finnish",
    "albania",
    "balkan",
    "exyu",
    "ex-yu",
    "chinese",
    "korean",
    "japanese",
    "thai",
    "vietnam",
    "indonesi",
    "afghan",
    "nepali",
    "sinhala"
)

// 0 for English or unmarked groups, 1 for groups tagged or named as another language.
internal fun String.vodLanguageRank(): Int {
    val clean = lowercase(Locale.UK)
    // An English marker wins over any other tag. For example, "fr | english subs" ranks 0.
    val englishMarker = clean.contains("english") || VOD_ENGLISH_MARKER.containsMatchIn(clean)
    if (englishMarker) return 0
    // For example, "| de | action" ranks 1, and a group with no language marker ranks 0.
    return if (VOD_NON_ENGLISH_TAG.containsMatchIn(clean) || VOD_NON_ENGLISH_NAMES.any { clean.contains(it) }) 1 else 0
}

/**
 * For example, "  Kids   TV " becomes "kids tv".
 */
internal fun String.normalizedGroupKey(): String =
    trim()
        .replace(Regex("\\s+"), " ")
        .lowercase(Locale.UK)

/**
 * Leaves out the selected channel and player state, so flows keyed on this do not re-query when
 * those change.
 */
fun AppUiState.browseQueryKey(): BrowseQueryKey =
    BrowseQueryKey(
        playlistId = selectedPlaylistId,
        playlistGroups = selectedPlaylistGroups,
        group = selectedGroup,
        query = query,
        section = contentSection,
        pinSet = parentalPinSet,
        unlocked = parentalUnlocked,
        parentalGroups = parentalGroups,
    )

/**
 * Nothing is blocked unless a PIN is set and access is locked. Then adult groups are always
 * blocked, and listed groups match case-insensitively against the trimmed group. A null group is
 * never blocked.
 */
internal fun parentalBlocks(state: AppUiState, group: String?): Boolean =
    state.parentalPinSet &&
        !state.parentalUnlocked &&
        group != null &&
        (group.isAdultGroup() || state.parentalGroups.any { it.equals(group.trim(), ignoreCase = true) })

/**
 * The extension and plain forms would compile to the same static JVM signature, so each plain form
 * gets its own JvmName.
 */
@JvmName("isSportGroupName")
internal fun isSportGroup(group: String): Boolean = group.isSportGroup()

// Plain-call forms of the group helpers above, as the group filters call them.
@JvmName("isAdultGroupName")
internal fun isAdultGroup(group: String): Boolean = group.isAdultGroup()

/**
 * Wrapper for the extension form, renamed for the same JVM signature reason.
 */
@JvmName("isAdultVodGroupName")
internal fun isAdultVodGroup(group: String): Boolean = group.isAdultVodGroup()

/**
 * Wrapper for movieGroupRank, named movieGroupRankOf on the JVM.
 */
@JvmName("movieGroupRankOf")
internal fun movieGroupRank(group: String): Int = group.movieGroupRank()

/**
 * Wrapper for vodLanguageRank, named vodLanguageRankOf on the JVM.
 */
@JvmName("vodLanguageRankOf")
internal fun vodLanguageRank(group: String): Int = group.vodLanguageRank()

/**
 * The plain form that setPlaylistGroupFilter calls when it normalises groups.
 */
@JvmName("normalizedGroupKeyOf")
internal fun normalizedGroupKey(group: String): String = group.normalizedGroupKey()
