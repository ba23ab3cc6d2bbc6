package com.dorbeza.player.data.repository

import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.database.ObserveChannelById
import com.dorbeza.player.data.database.ObserveChannels
import com.dorbeza.player.data.database.ObserveChannelsForGroup
import com.dorbeza.player.data.database.ObserveChannelsForGroups
import com.dorbeza.player.data.database.ObserveChannelsPage
import com.dorbeza.player.data.database.ObserveContentPreview
import com.dorbeza.player.data.database.ObserveFavouriteChannels
import com.dorbeza.player.data.database.ObserveVodEnglishPage
import com.dorbeza.player.data.database.ObserveVodSearchPage
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.data.parser.XmltvParser
import com.dorbeza.player.data.parser.XtreamJsonRecord
import com.dorbeza.player.data.parser.parseXtreamJsonArray
import com.dorbeza.player.data.portal.PortalClient
import com.dorbeza.player.data.portal.PortalStatus
import com.dorbeza.player.util.redactSensitiveText
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository over DorbeZaDatabase; the suspend functions run their work on Dispatchers.IO.
 */
class StreamRepository(
    val database: DorbeZaDatabase,
    internal val sqlDriver: SqlDriver? = null,
    internal val parser: M3uParser = M3uParser(),
    private val xmltvParser: XmltvParser = XmltvParser(),
    internal val portalClient: PortalClient = PortalClient(),
    private val epgEnabled: Boolean = false
) {
    /**
     * Sentinel placed in the playlist-group selection to mean "every group".
     * observeVisibleChannels tests for it and strips it from the real names, so no genuine group
     * title may ever equal this string.
     */
    private val allGroupsFilter = "__DORBEZA_ALL_GROUPS__"
    /**
     * ConcurrentHashMap, so several coroutines can read and write episode lists here without an
     * external lock.
     */
    internal val seriesEpisodesCache = ConcurrentHashMap<String, List<SeriesEpisode>>()
    /**
     * Taken by deletePlaylist and deleteAllPlaylists, so two deletions never interleave their
     * channel counts, index drops and deletes. It is internal so that other code in the module can
     * share the same lock.
     */
    internal val playlistDeletionMutex = Mutex()
    /**
     * Guards reloadEpg, so only one full EPG reload runs at a time across all playlists. Without
     * it, two reloads could interleave their staging deletes and promotions.
     */
    private val epgRefreshMutex = Mutex()
    /**
     * Shared client for playlist, Xtream API and EPG downloads. It allows 15 s to connect and 2
     * min between reads, and caps each whole call, body included, at 5 min, so a very slow
     * playlist download fails after five minutes even while data keeps arriving. OkHttp's own
     * connection retry is separate from the retry loops further down.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(5, TimeUnit.MINUTES)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Emits the full playlist list again every time the playlists query is invalidated. The rows
     * are handed to PlaylistEntityFlow as they are.
     */
    fun observePlaylists(): Flow<List<PlaylistEntity>> =
        PlaylistEntityFlow(database.dorbeZaDatabaseQueries.observePlaylists().asFlow().mapToList(Dispatchers.IO))

    /**
     * Lists every channel of one playlist and content type, re-queried on each relevant table
     * change and mapped row by row to ChannelFavouriteRow. observeVisibleChannels also uses it as
     * its final fallback.
     */
    fun observeChannels(playlistId: Long, contentType: ChannelContentType): Flow<List<ChannelFavouriteRow>> =
        database.dorbeZaDatabaseQueries.observeChannels(playlistId, contentType)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toFavouriteRow() } }

    /**
     * mapToOneOrNull emits null while no channel has this id, for example after its playlist was
     * deleted, so collectors must handle a null row.
     */
    fun observeChannelById(channelId: Long): Flow<ChannelFavouriteRow?> =
        database.dorbeZaDatabaseQueries.observeChannelById(channelId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { row -> row?.toFavouriteRow() }

    /**
     * Picks a single query flow from the filters and then may wrap it. The branches are tested in
     * order: a "Favourites" selection beats search text, search text beats any group choice, and a
     * named group beats the multi-group selection. Example: LIVE, selectedGroup "All", groups
     * {"Sports"} and a blank query use the multi-group query if the playlist has a LIVE group
     * "sports" in any case; otherwise they use the whole observeChannels list.
     */
    suspend fun observeVisibleChannels(
        playlistId: Long,
        contentType: ChannelContentType,
        selectedGroup: String,
        selectedPlaylistGroups: Set<String>,
        query: String,
        sportOnly: Boolean
    ): Flow<List<ChannelFavouriteRow>> {
        // Trimmed, so a query of only spaces counts as no search and falls through to the group
        // branches.
        val cleanQuery = query.trim()
        // Movies and series share one flag. Below it forces the sentinel for them, routes their
        // searches through the VOD search plan and picks the English page for "All".
        val isVod = contentType == ChannelContentType.MOVIE || contentType == ChannelContentType.SERIES
        // Movies and series ignore the playlist group selection.
        val effectivePlaylistGroups = if (isVod) setOf(allGroupsFilter) else selectedPlaylistGroups
        // When the sentinel is in the effective set, the multi-group branch is skipped, whatever
        // else is selected.
        val allSelected = effectivePlaylistGroups.contains(allGroupsFilter)

        // Blank entries and the sentinel are dropped, and exact duplicates left after trimming
        // collapse. Different casings stay separate here but are lowercased just below.
        val selectedGroups = effectivePlaylistGroups
            .map { it.trim() }
            .filter { it.isNotBlank() && it != allGroupsFilter }
            .distinct()

        // Group matching ignores case. It is these lowercased keys, not the original spellings,
        // that the multi-group query receives.
        val selectedGroupKeys = selectedGroups.map { it.lowercase() }
        // A one-off synchronous read of this content type's group names, which is why the function
        // is suspend. Null group names from the COALESCE column are skipped.
        val contentGroupKeys = withContext(Dispatchers.IO) {
            database.dorbeZaDatabaseQueries.observeGroups(playlistId, contentType)
                .executeAsList()
                .mapNotNull { it.COALESCE?.lowercase() }
                .toSet()
        }
        // Drops selected groups that this content type lacks, such as a movie group left selected
        // while browsing LIVE. Example: selection ["sports", "kids"] with LIVE groups {"sports",
        // "news"} gives ["sports"]. If nothing remains, the multi-group branch does not run.
        val selectedGroupsInContentType = selectedGroupKeys.filter { it in contentGroupKeys }

        val base = when {
            // The favourites query still gets the search text, so a search while "Favourites" is
            // selected stays inside favourites.
            selectedGroup.equals("Favourites", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries.observeFavouriteChannels(playlistId, contentType, cleanQuery)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toFavouriteRow() } }
            }
            cleanQuery.isNotEmpty() && isVod -> {
                // The plan supplies the needle, country alias and language tag for the paged
                // query, capped at 2,500 rows. The same plan object then goes to the row-mapping
                // lambda.
                val plan = vodSearchPlan(cleanQuery, contentType)
                database.dorbeZaDatabaseQueries.observeVodSearchPage(
                    playlistId = playlistId,
                    contentType = contentType,
                    query = plan.databaseNeedle,
                    countryAlias = plan.databaseCountryAlias,
                    languageTag = plan.databaseLanguageTag,
                    limitValue = 2500L
                )
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { list -> ObserveVisibleChannelsRowsFlowLambda(list, plan)() }
            }
            cleanQuery.isNotEmpty() -> {
                // A non-VOD search has no row cap, because Long.MAX_VALUE is passed as the limit.
                database.dorbeZaDatabaseQueries.observeChannelsPage(playlistId, contentType, cleanQuery, Long.MAX_VALUE)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toFavouriteRow() } }
            }
            // Any selectedGroup other than "All" or "Favourites", compared without case, is taken
            // as a single group title and passed through unchanged.
            !selectedGroup.equals("All", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries.observeChannelsForGroup(playlistId, contentType, selectedGroup, cleanQuery)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toFavouriteRow() } }
            }
            // Runs only when the sentinel is absent and at least one selected group exists in this
            // content type. Movies and series always carry the sentinel, so this branch never
            // serves them.
            !allSelected && selectedGroupsInContentType.isNotEmpty() -> {
                database.dorbeZaDatabaseQueries.observeChannelsForGroups(playlistId, contentType, selectedGroupsInContentType, cleanQuery)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toFavouriteRow() } }
            }
            // VOD browsing with "All" and no search uses the English-page query, limited to 2,500
            // rows.
            isVod && selectedGroup.equals("All", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries.observeVodEnglishPage(playlistId, contentType, cleanQuery, 2500L)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toFavouriteRow() } }
            }
            else -> observeChannels(playlistId, contentType)
        }

        // sportOnly replaces the movie and series wrappers instead of adding to them. With
        // sportOnly set, a MOVIE or SERIES flow is only sport-filtered.
        return when {
            sportOnly -> base.map { list -> list.filter { it.matchesSportFilter() } }
            contentType == ChannelContentType.MOVIE -> StreamRepositoryObserveVisibleChannelsInlinedMap8(base, cleanQuery)
            contentType == ChannelContentType.SERIES -> ObserveVisibleChannelsMapFlow(base, cleanQuery)
            else -> base
        }
    }

    /**
     * A null group title or tvg-name is treated as empty, so only the other field can match.
     */
    private fun ChannelFavouriteRow.matchesSportFilter(): Boolean =
        tvgName.orEmpty().contains("sport", ignoreCase = true) ||
            (groupTitle ?: "").contains("sport", ignoreCase = true)

    /**
     * Returns at most limit rows, 12 by default. Elsewhere in this class, limit 1 serves as a
     * cheap test for whether any series exist.
     */
    fun observeContentPreview(playlistId: Long, contentType: ChannelContentType, limit: Int = 12): Flow<List<ChannelFavouriteRow>> =
        database.dorbeZaDatabaseQueries.observeContentPreview(playlistId, contentType, limit.toLong()).asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toFavouriteRow() } }

    /**
     * Null group names from the COALESCE column are dropped from the emitted list.
     */
    fun observeGroups(playlistId: Long, contentType: ChannelContentType): Flow<List<String>> =
        database.dorbeZaDatabaseQueries.observeGroups(playlistId, contentType).asFlow().mapToList(Dispatchers.IO).map { rows -> rows.mapNotNull { it.COALESCE } }

    /**
     * Group counts across every content type of the playlist, passed to GroupCountsFlow.
     */
    fun observeGroupCounts(playlistId: Long): Flow<List<GroupCountRow>> =
        GroupCountsFlow(database.dorbeZaDatabaseQueries.observeGroupCounts(playlistId).asFlow().mapToList(Dispatchers.IO))

    /**
     * The same counts, restricted to one content type by the dedicated query.
     */
    fun observeGroupCounts(playlistId: Long, contentType: ChannelContentType): Flow<List<GroupCountRow>> =
        GroupCountsOtherFlow(database.dorbeZaDatabaseQueries.observeGroupCountsForContentType(playlistId, contentType).asFlow().mapToList(Dispatchers.IO))

    /**
     * Passes 20 to the recent query, while recordRecent trims the table to 50, so more rows are
     * stored than this flow shows.
     */
    fun observeRecent(): Flow<List<RecentStreamEntity>> =
        RecentStreamEntityFlow(database.dorbeZaDatabaseQueries.observeRecent(20).asFlow().mapToList(Dispatchers.IO))

    /**
     * The current time is read once, when the flow is built, so later emissions still filter
     * against that instant. Build a new flow to move the cut-off forward. The channel's tvgId,
     * tvgName and name are all passed, so any of them can be matched by the query.
     */
    fun observeProgrammes(channel: ChannelFavouriteRow): Flow<List<EpgProgrammeEntity>> {
        return database.dorbeZaDatabaseQueries.observeProgrammes(
            channel.playlistId,
            System.currentTimeMillis(),
            channel.tvgId,
            channel.tvgName,
            channel.name
        )
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows ->
                rows.map { row ->
                    EpgProgrammeEntity(
                        id = row.id,
                        playlistId = row.playlistId,
                        channelId = row.channelId,
                        channelName = row.channelName,
                        title = row.title,
                        subtitle = row.subtitle,
                        description = row.description,
                        startMillis = row.startMillis,
                        stopMillis = row.stopMillis
                    )
                }
            }
    }

    fun observeProgrammesWindow(
        channel: ChannelFavouriteRow,
        windowStartMillis: Long,
        windowStopMillis: Long
    ): Flow<List<EpgProgrammeEntity>> {
        // Unlike observeProgrammes, the caller fixes both ends of the window, and the generated
        // query maps the columns straight into EpgProgrammeEntity through the mapper lambda.
        return database.dorbeZaDatabaseQueries
            .observeProgrammesWindow(
                channel.playlistId,
                windowStartMillis,
                windowStopMillis,
                channel.tvgId,
                channel.tvgName,
                channel.name
            ) { id, playlistId, channelId, channelName, title, subtitle, description, startMillis, stopMillis ->
                EpgProgrammeEntity(
                    id = id,
                    playlistId = playlistId,
                    channelId = channelId,
                    channelName = channelName,
                    title = title,
                    subtitle = subtitle,
                    description = description,
                    startMillis = startMillis,
                    stopMillis = stopMillis
                )
            }
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    /**
     * Returns null when no playlist has this id. Otherwise it copies the row's columns into a
     * PlaylistEntity in declaration order.
     */
    suspend fun getPlaylist(playlistId: Long): PlaylistEntity? = withContext(Dispatchers.IO) {
        database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()?.let {
            PlaylistEntity(it.id, it.name, it.source, it.sourceType, it.epgUrl, it.pin, it.expiresAt, it.createdAt)
        }
    }

    suspend fun addPlaylistFromUrl(
        name: String,
        url: String,
        epgUrl: String? = null,
        pin: String? = null,
        sourceOverride: String? = null,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null
    ): Long = withContext(Dispatchers.IO) {
        // Delegates the whole import to addPlaylistFromUrlImport on Dispatchers.IO; sourceOverride
        // and pin are passed through untouched.
        addPlaylistFromUrlImport(onProgress, url, sourceOverride, epgUrl, name, pin)
    }

    suspend fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null
    ): Long {
        // A blank name becomes "Xtream playlist". No pin is passed, so Xtream playlists are added
        // without one.
        val normalizedName = name.ifBlank { "Xtream playlist" }
        return addPlaylistFromUrl(
            name = normalizedName,
            url = xtreamPlaylistUrl(hostUrl, username, password),
            epgUrl = epgUrl,
            onProgress = onProgress
        )
    }

    /**
     * Imports the playlist's URL again into a temporary playlist, then moves its contents into
     * the existing playlist.
     */
    suspend fun reloadPlaylistFromUrl(
        playlistId: Long,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null
    ): Long = withContext(Dispatchers.IO) {
        // Throws before any network work when the id is unknown.
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
            ?: throw IllegalStateException("Playlist not found")
        // Portal-synced playlists also have the URL source type but a "portal:" source, so the
        // prefix excludes them. File and direct playlists fail the type check.
        if (playlist.sourceType != PlaylistSourceType.URL ||
            playlist.source.startsWith("portal:", ignoreCase = true)
        ) {
            throw IllegalStateException("Reload Playlist is only available for playlists loaded via URL.")
        }
        // Remembers the latest import progress, so the merge phase can report its stage labels
        // together with the counts already reached.
        var lastProgress: PlaylistImportProgress? = null
        // The fresh download is committed as a playlist of its own first. If the merge below
        // throws, replacePlaylistContentsFromTemporary deletes it again.
        val temporaryPlaylistId = addPlaylistFromUrl(
            name = playlist.name,
            url = playlist.source,
            epgUrl = playlist.epgUrl,
            pin = playlist.pin,
            sourceOverride = null,
            onProgress = { progress ->
                lastProgress = progress
                onProgress?.invoke(progress)
            }
        )
        // The merge keeps the stored name, source, pin and expiry. Only a blank epgUrl is replaced
        // there by the temporary playlist's URL.
        replacePlaylistContentsFromTemporary(
            playlistId,
            temporaryPlaylistId,
            playlist.name,
            playlist.source,
            PlaylistSourceType.URL,
            playlist.epgUrl,
            playlist.pin,
            playlist.expiresAt
        ) { label ->
            if (onProgress != null) {
                // If no import progress was reported yet, a default progress carries the label, in
                // place of the stale import stage.
                val progress = lastProgress ?: PlaylistImportProgress()
                onProgress(progress.copy(stage = label))
            }
        }
        // The original id is returned, because the temporary playlist no longer exists once the
        // merge has finished.
        playlistId
    }

    /**
     * Reloads every URL playlist (portal sources excluded) that carries Xtream credentials.
     * A failed reload is printed with sensitive text redacted and makes the result false;
     * the remaining playlists are still reloaded.
     */
    suspend fun refreshXtreamPlaylistsForCatalogRecovery(): Boolean = withContext(Dispatchers.IO) {
        // Reads the playlists once through the same query the observe flow uses, then keeps URL
        // sources that are not portal sources and have non-blank Xtream credentials.
        val recoverablePlaylists = database.dorbeZaDatabaseQueries.observePlaylists()
            .executeAsList()
            .filter { row ->
                row.sourceType == PlaylistSourceType.URL &&
                    !row.source.startsWith("portal:", ignoreCase = true) &&
                    hasXtreamCredentials(row.source)
            }
        // Reloads run one after another. The fold starts at true, and any failure turns the
        // accumulator false for good while later playlists still run. Example: three playlists
        // where the second fails means all three are attempted and the result is false. With no
        // matching playlist the result is true.
        recoverablePlaylists.fold(true) { allSucceeded, playlist ->
            runCatching { reloadPlaylistFromUrl(playlist.id) }
                .fold(
                    onSuccess = { allSucceeded },
                    onFailure = { reloadError ->
                        val redactedMessage = redactSensitiveText(reloadError.message.orEmpty())
                        println("Xtream upgrade recovery failed: $redactedMessage")
                        false
                    }
                )
        }
    }

    suspend fun addPlaylistFromFile(
        name: String,
        uri: String,
        content: String,
        epgUrl: String? = null,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null
    ): Long = withContext(Dispatchers.IO) {
        // Parsing and saving of the already-read content happen in importFilePlaylistId on
        // Dispatchers.IO.
        importFilePlaylistId(content, uri, name, epgUrl, onProgress)
    }

    suspend fun addDirectStream(name: String, url: String): Long = withContext(Dispatchers.IO) {
        val directUrl = requireUrl(url)
        // The playlist and its single channel are written in one transaction, so a failed channel
        // insert also removes the playlist row.
        database.transactionWithResult {
            // lastInsertRowId is read on the same connection inside the transaction, so it gives
            // this playlist's id. run discards the insert's own return value.
            val playlistId = database.dorbeZaDatabaseQueries.insertPlaylist(
                name.ifBlank { "Direct stream" },
                directUrl,
                PlaylistSourceType.DIRECT,
                null,
                null,
                null,
                System.currentTimeMillis(),
            ).run { database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne() }
            // The identity key comes from the LIVE type, no tvgId and the URL. The group is fixed
            // to "Direct" and sourceOrder is 0, as this is the only channel.
            database.dorbeZaDatabaseQueries.insertChannel(
                playlistId = playlistId,
                channelUid = newChannelUid(),
                identityKey = channelIdentityKey(ChannelContentType.LIVE, null, directUrl),
                name = name.ifBlank { "Direct stream" },
                streamUrl = directUrl,
                logoUrl = null,
                groupTitle = "Direct",
                tvgId = null,
                tvgName = null,
                contentType = ChannelContentType.LIVE,
                sourceOrder = 0L,
            )
            playlistId
        }
    }

    suspend fun syncPortalPlaylist(
        macAddress: String,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null,
    ): Long? = withContext(Dispatchers.IO) {
        // Delegates to the syncPortalPlaylist overload that takes the callback first, and passes
        // its nullable id through.
        syncPortalPlaylist(onProgress, macAddress)
    }

    /**
     * Merges a freshly imported temporary playlist into the target inside one transaction. For
     * each refreshed content type it runs, in this order: clear matches, four match passes,
     * deactivate, apply matches and insert unmatched rows. After that it prunes long-inactive
     * rows, updates the playlist details and deletes the temporary playlist. onPhase gets a label
     * before each type and before the final cleanup.
     */
    internal fun replacePlaylistContentsFromTemporary(
        targetPlaylistId: Long,
        temporaryPlaylistId: Long,
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        onPhase: (String) -> Unit = {}
    ) = try {
        database.dorbeZaDatabaseQueries.transaction {
            // A blank or missing epgUrl falls back to the temporary playlist's EPG URL, which the
            // import itself may have set from the M3U header.
            val effectiveEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() }
                ?: database.dorbeZaDatabaseQueries.getPlaylist(temporaryPlaylistId).executeAsOneOrNull()?.epgUrl
            // Yields a Pair of SERIES row counts: the existing target first, then the temporary
            // import.
            val (existingSeriesCount, newSeriesCount) = database.dorbeZaDatabaseQueries.run {
                countChannelsByType(targetPlaylistId, ChannelContentType.SERIES)
                    .executeAsOne()
                    .toLong()
                    .let { existing ->
                        existing to countChannelsByType(temporaryPlaylistId, ChannelContentType.SERIES)
                            .executeAsOne()
                            .toLong()
                    }
            }
            // Keep the existing series catalogue when the refreshed source lost most of its series.
            val seriesRegressed = existingSeriesCount > 20 && newSeriesCount < existingSeriesCount / 2
            // Example: 100 existing series and 30 new ones gives 30 < 50, so SERIES is left out of
            // the refresh and its rows are not touched. With 20 or fewer existing series the rule
            // never fires. With 21, integer division gives a threshold of 10, so 9 new series
            // counts as a regression and 10 does not.
            val refreshedTypes = if (seriesRegressed) {
                println("DorbeZaShows: series regressed ($existingSeriesCount -> $newSeriesCount), keeping existing series catalogue")
                listOf(ChannelContentType.LIVE, ChannelContentType.MOVIE)
            } else {
                ChannelContentType.entries
            }
            // One timestamp for the whole merge. Every deactivate call receives it and the prune
            // cut-off is derived from it, so all rows handled in this refresh share it.
            val refreshStartedAt = System.currentTimeMillis()

            refreshedTypes.forEach { contentType ->
                val phaseLabel = when (contentType) {
                    ChannelContentType.LIVE -> "Updating channels…"
                    ChannelContentType.MOVIE -> "Updating movies…"
                    ChannelContentType.SERIES -> "Updating series…"
                }
                onPhase(phaseLabel)
                // Cleared before each type, so matches recorded for the previous type cannot be
                // applied to this one.
                database.dorbeZaDatabaseQueries.clearChannelRefreshMatches()
                // The match passes run by stream URL, then tvgId, then identity key, then name and
                // group.
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByStreamUrl(targetPlaylistId, temporaryPlaylistId, contentType)
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByTvgId(targetPlaylistId, temporaryPlaylistId, contentType)
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByIdentityKey(targetPlaylistId, temporaryPlaylistId, contentType)
                database.dorbeZaDatabaseQueries.matchRefreshChannelsByNameAndGroup(targetPlaylistId, temporaryPlaylistId, contentType)
                // Deactivation runs after all match passes and before the matches are applied,
                // with refreshStartedAt passed in.
                database.dorbeZaDatabaseQueries.deactivateChannelsForRefresh(refreshStartedAt, targetPlaylistId, contentType)
                database.dorbeZaDatabaseQueries.applyMatchedChannelRefresh()
                // Temporary-playlist rows of this type are inserted into the target by the
                // insert-unmatched query, which runs after the matches are applied.
                database.dorbeZaDatabaseQueries.insertUnmatchedRefreshChannels(targetPlaylistId, temporaryPlaylistId, contentType)
            }
            // A final clear, so no match rows are left behind once the transaction commits.
            database.dorbeZaDatabaseQueries.clearChannelRefreshMatches()
            // Inactive channels are pruned after 30 days.
            database.dorbeZaDatabaseQueries.pruneInactiveChannels(targetPlaylistId, refreshStartedAt - 2_592_000_000L)
            // A blank name becomes "Untitled playlist" and a blank pin is stored as null.
            // expiresAt always comes from the caller, never from the temporary import.
            database.dorbeZaDatabaseQueries.updatePlaylistDetails(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = effectiveEpgUrl,
                pin = pin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                id = targetPlaylistId
            )
            onPhase("Finishing playlist update…")
            // The temporary playlist is deleted only after its rows were copied, and within the
            // same transaction, so a failure rolls back both.
            database.dorbeZaDatabaseQueries.deleteChannelsForPlaylist(temporaryPlaylistId)
            database.dorbeZaDatabaseQueries.deletePlaylist(temporaryPlaylistId)
            database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
        }
    } catch (error: Throwable) {
        // The temporary playlist was committed by its own import, so it is removed when the
        // merge fails.
        runCatching {
            // Cleanup uses a transaction of its own and also removes the temporary playlist's EPG
            // rows. runCatching keeps a cleanup error from hiding the original one.
            database.dorbeZaDatabaseQueries.transaction {
                database.dorbeZaDatabaseQueries.deleteEpgForPlaylist(temporaryPlaylistId)
                database.dorbeZaDatabaseQueries.deleteChannelsForPlaylist(temporaryPlaylistId)
                database.dorbeZaDatabaseQueries.deletePlaylist(temporaryPlaylistId)
                database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
            }
        }
        // The original failure is rethrown unchanged after the cleanup attempt.
        throw error
    }

    suspend fun heartbeatPortal(
        macAddress: String,
        identityKey: String?,
        appVersion: String,
        trialStartedAt: String,
        trialDaysRemaining: Int,
    ): PortalStatus? =
        withContext(Dispatchers.IO) {
            // Runs the portal heartbeat on the IO dispatcher and returns its nullable status
            // unchanged.
            portalClient.heartbeat(macAddress, identityKey, appVersion, trialStartedAt, trialDaysRemaining)
        }

    /**
     * Streams lines into a new playlist. If not a single channel was parsed, it deletes the empty
     * playlist and returns a null playlistId. sawContent comes from the line parser, and a missing
     * httpStatus is reported as 0.
     */
    internal suspend fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        lines: Sequence<String>,
        httpStatus: Int? = null,
        epgUrl: String? = null,
        pin: String? = null,
        expiresAt: Long? = null,
        tracker: PlaylistProgressTracker? = null,
    ): StreamedSaveResult {
        // One line parser per import. It keeps state from line to line and records header data
        // such as the EPG URL.
        val lineParser = M3uParser.LineParser()
        // Starts at 0, so a value still at 0 after a failure means the playlist row was never
        // inserted.
        val playlistId = AtomicLong(0L)
        val channelCount = AtomicInteger(0)
        try {
            saveParsedPlaylistFromLines(name, source, sourceType, epgUrl, pin, expiresAt, playlistId, lines, tracker, lineParser, channelCount)
        } catch (error: Throwable) {
            // Deletes the playlist with the recorded id before rethrowing. When the id is still 0,
            // no row matches.
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId.get())
            throw error
        }

        // Example: a body of only "#EXTM3U" and comment lines leaves channelCount at 0, so the
        // playlist row is deleted and the result has a null id.
        if (channelCount.get() == 0 && playlistId.get() > 0L) {
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId.get())
            return StreamedSaveResult(playlistId = null, sawContent = lineParser.sawContent, httpStatus = httpStatus ?: 0)
        }

        return StreamedSaveResult(playlistId = playlistId.get(), sawContent = lineParser.sawContent, httpStatus = httpStatus ?: 0)
    }

    internal suspend fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        channels: List<ChannelEntity>,
        epgUrl: String? = null,
        pin: String? = null,
        expiresAt: Long? = null,
        tracker: PlaylistProgressTracker? = null,
    ): Long {
        // An empty list throws IllegalStateException through error(), before any row is written.
        if (channels.isEmpty()) error("No playable streams found in this playlist")
        // At 10,000 channels or more the bulk path is used: indexes are dropped and rebuilt,
        // multi-row inserts are made when a driver is present, and timings are logged.
        val largeImport = channels.size >= LARGE_IMPORT_THRESHOLD
        val started = System.currentTimeMillis()
        if (largeImport) {
            println("DorbeZaDb: bulk import start rows=${channels.size}")
        }
        return saveChannelsPlaylist(name, source, sourceType, epgUrl, pin, expiresAt, channels, tracker, useBulkIndexBuild = largeImport)
            .also {
                if (largeImport) {
                    println("DorbeZaDb: bulk import rows inserted in ${System.currentTimeMillis() - started}ms")
                }
            }
    }

    /**
     * Inserts [channels] into [playlistId] with multi-row INSERT statements of
     * [INSERT_BATCH_SIZE] rows each, reporting the saved count after every batch.
     */
    private fun insertChannelsInBatches(
        driver: SqlDriver,
        playlistId: Long,
        channels: List<ChannelEntity>,
        onProgress: (Int) -> Unit = {},
    ) {
        // One fresh prefix per import. Each row's uid is prefix-importOrder, which keeps uids
        // distinct within the import without making a new uid per row.
        val importUidPrefix = newChannelUid()
        // Example: 200 channels make batches of 80, 80 and 40, and progress reports 80, 160 and
        // then min(240, 200) = 200.
        channels.chunked(INSERT_BATCH_SIZE).forEachIndexed { batchIndex, batch ->
            val placeholders = List(batch.size) { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)" }.joinToString(",")
            val sql = """
                INSERT INTO channels(
                    playlistId, channelUid, identityKey, name, streamUrl, logoUrl, groupTitle,
                    tvgId, tvgName, contentType, sourceOrder, active, missingSince
                ) VALUES $placeholders
            """.trimIndent()
            // The parameter count is batch.size * 11. The SQL is rebuilt for each batch because
            // the last batch can be shorter, and a null identifier means the driver does not cache
            // the statement.
            driver.execute(null, sql, batch.size * 11) {
                bindChannelBatch(batch, batchIndex, playlistId, importUidPrefix, this)
            }
            onProgress(minOf((batchIndex + 1) * INSERT_BATCH_SIZE, channels.size))
        }
    }

    /**
     * The EPG URL is the saved one, else the xmltv.php URL built from Xtream credentials in the
     * source, else an error. Each parsed batch goes into staging in its own transaction. Any
     * exception clears the staged rows and rethrows, which leaves the previously promoted
     * programmes in place.
     */
    suspend fun reloadEpg(playlistId: Long, userAgent: String = "IPTVSmartersPro") = withContext(Dispatchers.IO) {
        epgRefreshMutex.withLock {
            val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
                ?: throw IllegalStateException("Playlist not found")
            val epgUrl = playlist.epgUrl?.trim()?.takeIf { it.isNotBlank() }
                ?: xtreamXmltvUrl(playlist.source)
                ?: throw IllegalStateException("No EPG URL saved for this playlist. Re-add it with an EPG URL.")

            // Programmes are staged first and only promoted once the whole feed has been parsed.
            database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
            // Counts programmes across all batches. Zero after a complete parse is treated as a
            // failure, so a feed with no programmes never wipes the current guide.
            var collectedCount = 0
            try {
                fetchAndParseEpg(epgUrl, playlistId, userAgent) { programmes ->
                    database.transaction {
                        programmes.forEach { entity ->
                            database.dorbeZaDatabaseQueries.insertStagedEpgProgramme(
                                playlistId = entity.playlistId,
                                channelId = entity.channelId,
                                channelName = entity.channelName,
                                title = entity.title,
                                subtitle = entity.subtitle,
                                description = entity.description,
                                startMillis = entity.startMillis,
                                stopMillis = entity.stopMillis
                            )
                        }
                    }
                    collectedCount += programmes.size
                }
                if (collectedCount == 0) {
                    throw IllegalStateException("EPG loaded but contained no programmes. Check the URL is a valid XMLTV feed.")
                }
                // Deleting the old rows, promoting the staged ones and clearing staging happen in
                // one transaction, so query observers see either the old guide or the new one.
                database.transaction {
                    database.dorbeZaDatabaseQueries.deleteEpgProgrammes(playlistId)
                    database.dorbeZaDatabaseQueries.promoteStagedEpgProgrammes(playlistId)
                    database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                }
            } catch (error: Exception) {
                // Also reached for the "no programmes" exception thrown above, so staging is
                // cleared in that case too.
                database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                throw error
            }
        }
    }

    /**
     * Returns false without network work when the playlist is missing. It also returns false for
     * an Xtream source whose saved EPG URL is unset or equals the auto-built xmltv.php URL.
     * Otherwise it runs reloadEpg, whose exceptions reach the caller, and returns true.
     */
    suspend fun prefetchPlaylistEpg(playlistId: Long, userAgent: String = "IPTVSmartersPro"): Boolean = withContext(Dispatchers.IO) {
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
            ?: return@withContext false

        val configuredEpgUrl = playlist.epgUrl?.trim()?.takeIf { it.isNotBlank() }
        val autoDetectedEpgUrl = xtreamXmltvUrl(playlist.source)
        // Example: a saved URL identical to xtreamXmltvUrl(source) is no override, so an Xtream
        // playlist is skipped. A different saved URL triggers a full reload.
        val hasFullEpgOverride = configuredEpgUrl != null && configuredEpgUrl != autoDetectedEpgUrl
        if (isXtreamSource(playlist.source) && !hasFullEpgOverride) {
            return@withContext false
        }

        reloadEpg(playlistId, userAgent)
        true
    }

    /**
     * Returns the number of upcoming programmes known for the channel after the call. It stays at
     * the stored count whenever the fetched data is not better.
     */
    suspend fun reloadChannelEpg(
        channel: ChannelFavouriteRow,
        userAgent: String = "IPTVSmartersPro",
        forceRefresh: Boolean = false
    ): Int = withContext(Dispatchers.IO) {
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(channel.playlistId).executeAsOneOrNull()
            ?: return@withContext 0

        val now = System.currentTimeMillis()
        // The count is passed the playlist, now, and the channel's tvgId, tvgName and name, and is
        // read as an Int.
        val existingFutureCount = database.dorbeZaDatabaseQueries.countFutureProgrammesForChannel(
            channel.playlistId,
            now,
            channel.tvgId,
            channel.tvgName,
            channel.name
        ).executeAsOne().toInt()
        // Four or more stored programmes are enough to skip the network, unless forceRefresh is
        // set.
        if (!forceRefresh && existingFutureCount >= 4) {
            return@withContext existingFutureCount
        }

        // When no endpoint can be built, the log records only whether the URLs parse and their
        // query parameter names, never their values. The stored count is returned.
        val endpoint = xtreamChannelEpgUrl(playlist.source, channel.streamUrl)
            ?: run {
                val source = playlist.source.toHttpUrlOrNull()
                val stream = channel.streamUrl.toHttpUrlOrNull()
                println(
                    "DorbeZaEpg: endpoint unavailable sourceIsHttp=" + (source != null) +
                        " sourceQueryKeys=" + source?.queryParameterNames +
                        " streamIsHttp=" + (stream != null) +
                        " streamQueryKeys=" + stream?.queryParameterNames
                )
                return@withContext existingFutureCount
            }

        val programmes = fetchXtreamEpgListings(endpoint, channel, userAgent)
        // Only programmes that end after now are counted. Archived past programmes kept for
        // catch-up are stored but never counted.
        val futureCount = programmes.count { it.stopMillis > now }
        // Examples: stored 2, fetched 5 means write and return 5. Stored 5, forced, fetched 3
        // means skip and return 5. Stored 5, forced, fetched 5 non-empty means write. Stored 0,
        // not forced, fetched only archive entries means skip and return 0, while a forced call
        // stores them.
        if (
            futureCount <= existingFutureCount &&
            (!forceRefresh || futureCount < existingFutureCount || programmes.isEmpty())
        ) {
            return@withContext maxOf(existingFutureCount, futureCount)
        }

        // Deletes the channel's rows, matched by tvgId, tvgName and name, and inserts the fetched
        // list in one transaction, so readers never see the channel with no programmes.
        database.transaction {
            database.dorbeZaDatabaseQueries.deleteEpgProgrammesForChannel(
                playlistId = channel.playlistId,
                channelId = channel.tvgId,
                channelName = channel.tvgName,
                alternateChannelName = channel.name
            )
            programmes.forEach { programme ->
                database.dorbeZaDatabaseQueries.insertEpgProgramme(
                    playlistId = programme.playlistId,
                    channelId = programme.channelId,
                    channelName = programme.channelName,
                    title = programme.title,
                    subtitle = programme.subtitle,
                    description = programme.description,
                    startMillis = programme.startMillis,
                    stopMillis = programme.stopMillis
                )
            }
        }
        futureCount
    }

    suspend fun providerReplayUrl(
        channel: ChannelFavouriteRow,
        programme: EpgProgrammeEntity,
        userAgent: String
    ): String? = withContext(Dispatchers.IO) {
        // Live stream URLs end in <user>/<pass>/<streamId>.<ext>; replays use the provider's timeshift path.
        val stream = channel.streamUrl.toHttpUrlOrNull() ?: return@withContext null
        val segments = stream.pathSegments.filter { it.isNotEmpty() }
        if (segments.size < 3) {
            return@withContext null
        }
        val (username, password, streamFile) = segments.takeLast(3)
        val streamId = streamFile.substringBeforeLast('.')
        // Whole minutes by integer division, so 89.5 minutes gives 89. Anything under a minute is
        // raised to 1.
        val durationMinutes = ((programme.stopMillis - programme.startMillis) / 60_000L).coerceAtLeast(1L)
        // The start is formatted in the JVM's default time zone, with Locale.US keeping the digits
        // ASCII.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(programme.startMillis))
        HttpUrl.Builder()
            .scheme(stream.scheme)
            .host(stream.host)
            .port(stream.port)
            .addPathSegment("timeshift")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment(durationMinutes.toString())
            .addPathSegment(start)
            .addPathSegment("$streamId.ts")
            .build()
            .toString()
    }

    /**
     * The counts choose the strategy. The channels table is truncated when this playlist owns
     * every channel, has at least 10,000 rows and a driver exists. Channel indexes are dropped and
     * rebuilt around plain deletes for 10,000+ rows otherwise, and smaller playlists get plain
     * deletes. Example: 12,000 of 12,000 rows with a driver recreates the table, while 12,000 of
     * 50,000 deletes with the indexes dropped.
     */
    suspend fun deletePlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        // The shared mutex keeps deletions one at a time. Imports do not take it, so the
        // full-delete check is repeated inside the transaction.
        playlistDeletionMutex.withLock {
            val totalChannels = database.dorbeZaDatabaseQueries.countAllChannels().executeAsOne()
            val channelsForPlaylist = database.dorbeZaDatabaseQueries.countChannelsForPlaylist(playlistId).executeAsOne()
            val fullPlaylistDelete = channelsForPlaylist > 0 && channelsForPlaylist == totalChannels
            val useTruncate = fullPlaylistDelete && channelsForPlaylist >= 10_000 && sqlDriver != null
            val useIndexOptimization = !useTruncate && channelsForPlaylist >= 10_000
            val started = System.currentTimeMillis()
            println("DorbeZaDb: delete start playlist=$playlistId rows=$channelsForPlaylist total=$totalChannels truncate=$fullPlaylistDelete")
            database.dorbeZaDatabaseQueries.transaction {
                // Recounts inside the transaction. If rows were added since the first count,
                // ownsAllChannels turns false and the per-playlist deletes run instead. When
                // truncation had been planned, that path runs without the index drop.
                val ownsAllChannels = fullPlaylistDelete &&
                    database.dorbeZaDatabaseQueries.countAllChannels().executeAsOne() == channelsForPlaylist
                if (useIndexOptimization) dropBulkChannelIndexes()
                try {
                    if (ownsAllChannels) {
                        // Only when this playlist owns every channel is the whole EPG table
                        // cleared, instead of its own programmes.
                        database.dorbeZaDatabaseQueries.deleteAllEpg()
                        if (useTruncate) {
                            // resetChannelsTable rebuilds the indexes itself, which is why
                            // useIndexOptimization is false on this path.
                            resetChannelsTable(sqlDriver!!)
                            // Runs after the raw DROP and CREATE, which go around the generated
                            // queries and their change notifications.
                            database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                        } else {
                            database.dorbeZaDatabaseQueries.deleteAllChannels()
                        }
                    } else {
                        database.dorbeZaDatabaseQueries.deleteEpgForPlaylist(playlistId)
                        database.dorbeZaDatabaseQueries.deleteChannelsForPlaylist(playlistId)
                    }
                    // The playlist row and orphaned favourites are removed on every path.
                    database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
                    database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
                } finally {
                    // Runs in finally, so indexes are rebuilt even when a delete throws. A failure
                    // to build an index is only logged inside createBulkChannelIndexes.
                    if (useIndexOptimization) createBulkChannelIndexes()
                }
            }
            println("DorbeZaDb: delete complete playlist=$playlistId rows=$channelsForPlaylist elapsedMs=${System.currentTimeMillis() - started}")
        }
    }

    /**
     * Each source must map to exactly one playlist, because executeAsOne throws when there is no
     * row or more than one. The deletions run in sequence: a throw stops the remaining sources,
     * and earlier deletions stay done.
     */
    internal suspend fun deletePlaylistsBySources(sources: List<String>) = withContext(Dispatchers.IO) {
        for (source in sources) {
            deletePlaylist(database.dorbeZaDatabaseQueries.selectPlaylistIdBySource(source).executeAsOne())
        }
    }

    /**
     * Recreates channels from the literal schema below. It must keep the columns, defaults and
     * foreign key that the generated queries and insertChannelsInBatches expect. The indexes are
     * rebuilt afterwards because dropping the table removed them.
     */
    internal fun resetChannelsTable(driver: SqlDriver) {
        driver.execute(null, "DROP TABLE channels", 0)
        driver.execute(null, "CREATE TABLE channels (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    playlistId INTEGER NOT NULL,\n    name TEXT NOT NULL,\n    streamUrl TEXT NOT NULL,\n    logoUrl TEXT,\n    groupTitle TEXT,\n    tvgId TEXT,\n    tvgName TEXT,\n    contentType TEXT NOT NULL,\n    sourceOrder INTEGER NOT NULL DEFAULT 0,\n    channelUid TEXT NOT NULL,\n    identityKey TEXT NOT NULL,\n    active INTEGER NOT NULL DEFAULT 1,\n    missingSince INTEGER,\n    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE\n)", 0)
        createBulkChannelIndexes()
    }

    suspend fun deleteAllPlaylists() = withContext(Dispatchers.IO) {
        // Recordings, EPG, channels, playlists and orphaned favourites go in one transaction under
        // the deletion lock. The recent list is left alone; clearRecent handles it.
        playlistDeletionMutex.withLock {
            database.dorbeZaDatabaseQueries.transaction {
                database.dorbeZaDatabaseQueries.deleteAllRecordingEntries()
                database.dorbeZaDatabaseQueries.deleteAllRecordingRules()
                database.dorbeZaDatabaseQueries.deleteAllEpg()
                database.dorbeZaDatabaseQueries.deleteAllChannels()
                database.dorbeZaDatabaseQueries.deleteAllPlaylists()
                database.dorbeZaDatabaseQueries.deleteOrphanFavourites()
            }
        }
    }

    /**
     * Drops both the original and the rebuilt channel index names. It is paired with
     * createBulkChannelIndexes, which callers run in finally blocks.
     */
    internal fun dropBulkChannelIndexes() {
        database.dorbeZaDatabaseQueries.run {
            dropChannelIndexPlaylistUid()
            dropChannelIndexPlaylistIdentity()
            dropChannelIndexPlaylistStream()
            dropChannelIndexPlaylistTvg()
            dropChannelIndexPlaylistNameGroup()
            dropChannelIndexActiveContentOrder()
            dropRebuiltChannelIndexPlaylistUid()
            dropRebuiltChannelIndexPlaylistIdentity()
            dropRebuiltChannelIndexPlaylistStream()
            dropRebuiltChannelIndexPlaylistTvg()
            dropRebuiltChannelIndexPlaylistNameGroup()
            dropRebuiltChannelIndexActiveContentOrder()
        }
    }

    internal fun createBulkChannelIndexes() {
        val queries = database.dorbeZaDatabaseQueries
        // Runs each action and logs a failure with the index name instead of throwing. One failing
        // index does not stop the rest, and a finally block calling this raises no second
        // exception.
        fun build(name: String, action: () -> Unit) {
            runCatching(action).onFailure { println("DorbeZa: $name rebuild failed ${it.message}") }
        }
        build("playlist_uid") { queries.createChannelIndexPlaylistUid() }
        build("playlist_identity") { queries.createChannelIndexPlaylistIdentity() }
        build("playlist_stream") { queries.createChannelIndexPlaylistStream() }
        build("playlist_tvg") { queries.createChannelIndexPlaylistTvg() }
        build("playlist_name_group") { queries.createChannelIndexPlaylistNameGroup() }
        build("active_content_order") { queries.createChannelIndexActiveContentOrder() }
    }

    suspend fun clearRecent() = withContext(Dispatchers.IO) {
        database.dorbeZaDatabaseQueries.clearRecent()
    }

    suspend fun repairContentClassification() = withContext(Dispatchers.IO) {
        // Each repair query runs on its own, with no surrounding transaction. A failure part-way
        // therefore leaves the earlier repairs applied, and later queries see the effects of
        // earlier ones.
        database.dorbeZaDatabaseQueries.run {
            repairAdultBuckets()
            repairSportBuckets()
            repairMovieBuckets()
            repairMoviesByStreamUrl()
            repairVodafoneFalseMovies()
            repairSeriesBuckets()
            repairSeriesByEpisodeMarker()
            repairSeriesByApiUrl()
        }
    }

    suspend fun discoverMissingPortalSeries(playlistId: Long, macAddress: String): Boolean = withContext(Dispatchers.IO) {
        // Reclassification runs first, so rows already in the database can become series before
        // the check.
        repairContentClassification()
        // A preview limited to one row is used as the "any series?" test.
        val hasSeries = database.dorbeZaDatabaseQueries
            .observeContentPreview(playlistId, ChannelContentType.SERIES, 1)
            .executeAsList()
            .isNotEmpty()
        if (hasSeries) return@withContext true
        println("DorbeZaShows: no series in portal playlist; refreshing Xtream series catalogue")
        // Resyncs the portal only when no series exist, then repeats the check on the id the sync
        // returns. A null id gives false.
        val refreshedId = syncPortalPlaylist(macAddress) ?: return@withContext false
        database.dorbeZaDatabaseQueries
            .observeContentPreview(refreshedId, ChannelContentType.SERIES, 1)
            .executeAsList()
            .isNotEmpty()
    }

    suspend fun refreshPortalPlaylistMetadata(playlistId: Long, macAddress: String) = withContext(Dispatchers.IO) {
        // Delegates to the overload that takes the MAC address first, on the IO dispatcher.
        refreshPortalPlaylistMetadata(macAddress, playlistId)
    }

    suspend fun setFavourite(channel: ChannelFavouriteRow, activePlaylistId: Long?, favourite: Boolean) {
        withContext(Dispatchers.IO) {
            val queries = database.dorbeZaDatabaseQueries
            // Both writes share one transaction and, when adding, one timestamp. With an active
            // playlist, the equivalent rows matched by content type, stream URL and name in that
            // playlist are added or removed as well.
            queries.transaction {
                if (favourite) {
                    val now = System.currentTimeMillis()
                    queries.addFavourite(channel.id, now)
                    if (activePlaylistId != null) {
                        queries.addEquivalentFavourite(
                            now,
                            activePlaylistId,
                            channel.contentType,
                            channel.streamUrl,
                            channel.name
                        )
                    }
                } else {
                    queries.removeFavourite(channel.id)
                    if (activePlaylistId != null) {
                        queries.removeEquivalentFavourite(
                            activePlaylistId,
                            channel.contentType,
                            channel.streamUrl,
                            channel.name
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Each id's list position becomes its order. Example: [42, 7, 19] gives 42 order 0, 7 order 1
     * and 19 order 2. Ids not in the list keep their values, and all updates commit together.
     */
    suspend fun reorderFavourites(orderedChannelIds: List<Long>) {
        withContext(Dispatchers.IO) {
            database.transaction {
                orderedChannelIds.forEachIndexed { i, id ->
                    database.dorbeZaDatabaseQueries.setChannelFavouriteOrder(i.toLong(), id)
                }
            }
        }
    }

    /** Returns a snapshot of all favourite stream URLs across all playlists. */
    fun getAllFavouriteStreamUrls(): Set<String> =
        database.dorbeZaDatabaseQueries.getAllFavouriteStreamUrls().executeAsList().toSet()

    /**
     * Restores favourites for a newly built playlist by matching stream URLs.
     */
    suspend fun restoreFavouritesForPlaylist(playlistId: Long, streamUrls: Set<String>) {
        withContext(Dispatchers.IO) {
            // An empty set returns before any transaction is opened.
            if (streamUrls.isEmpty()) return@withContext
            val queries = database.dorbeZaDatabaseQueries
            queries.transaction {
                // Favourites are added for every channel whose stream URL is in the set. The
                // timestamp is read anew for each id.
                queries.getChannelIdsByStreamUrls(streamUrls.toList()).executeAsList().forEach { id ->
                    queries.addFavourite(id, System.currentTimeMillis())
                }
                // The equivalent-favourite pass runs only for a positive playlist id.
                if (playlistId > 0) {
                    queries.addEquivalentFavouritesFromUrls(
                        playlistId = playlistId,
                        addedAt = System.currentTimeMillis()
                    )
                }
            }
        }
    }

    /**
     * A null result from the count query is emitted as 0.
     */
    fun observeFavouriteCount(playlistId: Long): Flow<Int> =
        database.dorbeZaDatabaseQueries.observeFavouriteCount(playlistId).asFlow()
            .mapToOneOrNull(Dispatchers.IO).map { (it ?: 0L).toInt() }
    
    suspend fun recordRecent(channel: ChannelEntity) {
        withContext(Dispatchers.IO) {
            // The insert and the trim to 50 rows share one transaction.
            database.transaction {
                database.dorbeZaDatabaseQueries.insertRecent(channel.id, channel.name, channel.streamUrl, channel.logoUrl, channel.groupTitle, System.currentTimeMillis())
                database.dorbeZaDatabaseQueries.trimRecent(50)
            }
        }
    }


    internal fun requireUrl(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) throw IllegalArgumentException("Enter a URL or stream address")
        return if (trimmed.contains("://") || !Regex("^[A-Za-z0-9.-]+(?::\\d+)?(?:/.*)?$").matches(trimmed)) {
            trimmed
        } else {
            "http://$trimmed"
        }
    }

    /**
     * The fragment is removed before the path and query are checked. Examples:
     * ".../index.m3u8?token=x" and ".../play?file=a.m3u8" are both HLS, and so is any URL served
     * with a content type containing vnd.apple.mpegurl.
     */
    internal fun isHlsPlaylistUrl(url: String, contentType: String): Boolean {
        val withoutFragment = url.substringBefore('#')
        val path = withoutFragment.substringBefore('?')
        return path.endsWith(".m3u8", ignoreCase = true) ||
            withoutFragment.substringAfter('?', "").contains(".m3u8", ignoreCase = true) ||
            contentType.contains("vnd.apple.mpegurl", ignoreCase = true)
    }

    /**
     * Headers shared by the playlist downloads here. Connection: close asks the server not to keep
     * the connection alive.
     */
    internal fun playlistRequest(url: String): Request =
        Request.Builder()
            .url(url)
            .header("User-Agent", "IPTVSmartersPro")
            .header("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,text/plain,*/*")
            .header("Connection", "close")
            .build()

    // Up to three attempts; only connection resets and truncated responses are retried.
    private inline fun <T> executePlaylistRequest(url: String, block: (Response) -> T): T {
        // Holds the last failure, so the final throw reports the real cause.
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            try {
                // The return inside use exits executePlaylistRequest itself, because use is
                // inline. use closes the response first, even when block throws.
                client.newCall(playlistRequest(url)).execute().use { response -> return block(response) }
            } catch (error: IOException) {
                lastError = error
                // attempt < 2, so a third failure is always rethrown, and so is any other
                // IOException at once.
                val recoverable = attempt < 2 && isResetOrUnexpectedEnd(error)
                if (!recoverable) throw error
                // Waits 500 ms and then 1,000 ms on the calling thread, since Thread.sleep blocks.
                Thread.sleep(500L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("Playlist download failed")
    }

    /**
     * Any SocketException counts, or an IOException whose message contains one of the phrases in
     * any case. Example: "unexpected end of stream" is retried, while "HTTP 404" text is not.
     */
    internal fun isResetOrUnexpectedEnd(error: IOException): Boolean =
        error is SocketException ||
            error.message.orEmpty().let {
                it.contains("connection reset", ignoreCase = true) ||
                    it.contains("unexpected end", ignoreCase = true) ||
                    it.contains("stream was reset", ignoreCase = true)
            }

    internal suspend fun updatePlaylistExpirationIfAvailable(playlistId: Long, sourceUrl: String) {
        // The lookup may go over the network. The row is updated only when a value was found, and
        // is left unchanged otherwise.
        val expiresAt = fetchPlaylistExpiration(sourceUrl) ?: return
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(expiresAt, playlistId)
    }

    private fun xtreamPlaylistUrl(hostUrl: String, username: String, password: String): String {
        // The host is checked before the credentials, so an invalid host is reported even when the
        // username is also blank. The credentials are trimmed.
        val base = normalizedBaseUri(hostUrl)
        if (username.isBlank()) throw IllegalArgumentException("Enter the Xtream username")
        if (password.isBlank()) throw IllegalArgumentException("Enter the Xtream password")
        return base.newBuilder()
            .addPathSegment("get.php")
            .addQueryParameter("username", username.trim())
            .addQueryParameter("password", password.trim())
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", "ts")
            .build()
            .toString()
    }

    private fun normalizedBaseUri(value: String): HttpUrl {
        val trimmed = value.trim().trimEnd('/')
        val normalized = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val uri = normalized.toHttpUrlOrNull() ?: throw IllegalArgumentException("Enter a valid server host or URL")
        if (uri.host.isBlank()) throw IllegalArgumentException("Enter a valid server host or URL")
        return HttpUrl.Builder().scheme(uri.scheme).host(uri.host).port(uri.port).build()
    }

    /**
     * True only for a parseable URL with non-blank username and password query parameters and a
     * host.
     */
    private fun hasXtreamCredentials(sourceUrl: String): Boolean {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return false
        return !uri.queryParameter("username").isNullOrBlank() &&
            !uri.queryParameter("password").isNullOrBlank() &&
            uri.host.isNotBlank()
    }

    /**
     * Same conditions as hasXtreamCredentials, plus a check that the URL parses.
     */
    internal fun shouldUseXtreamApiImport(sourceUrl: String): Boolean {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return false
        return hasXtreamCredentials(sourceUrl) && uri.host.isNotBlank()
    }

    internal fun applyM3uGroupHints(sourceUrl: String, channels: List<ChannelEntity>): List<ChannelEntity> {
        return channels
    }

    // Hints are keyed both by stream URL and by normalized channel name; the first occurrence wins.
    private fun fetchM3uGroupHints(url: String): Map<String, M3uGroupHint> {
        val longCallClient = client.newBuilder()
            .callTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
        val request = playlistRequest(url)
        val parser = M3uParser.LineParser()
        val hints = LinkedHashMap<String, M3uGroupHint>()
        var index = 0L

        longCallClient.newCall(request).execute().use { response ->
            val body = response.body ?: return emptyMap()
            body.byteStream().bufferedReader().useLines { lines ->
                for (line in lines) {
                    val parsed = parser.accept(line) ?: continue
                    val hint = M3uGroupHint(
                        groupTitle = parsed.groupTitle,
                        logoUrl = parsed.logoUrl,
                        tvgId = parsed.tvgId,
                        tvgName = parsed.tvgName,
                        sourceOrder = index
                    )
                    hints.putIfAbsent(parsed.streamUrl, hint)
                    hints.putIfAbsent(parsed.name.normalizedHintKey(), hint)
                    index++
                    if (index >= 300_000L) break
                }
            }
        }
        return hints
    }

    private fun xtreamM3uUrl(sourceUrl: String): String? {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return null
        val username = uri.queryParameter("username").orEmpty()
        val password = uri.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || uri.host.isBlank()) return null
        val output = uri.queryParameter("output").orEmpty().ifBlank { "ts" }
        return normalizedBaseUri(sourceUrl).newBuilder()
            .addPathSegment("get.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", output)
            .build()
            .toString()
    }

    /**
     * Returns an empty list when the source URL lacks credentials, and output defaults to ts. A
     * section whose download fails after all retries contributes nothing, so whole content types
     * can be missing. The augment and recover functions below test for that.
     */
    internal suspend fun fetchXtreamChannels(
        sourceUrl: String,
        tracker: PlaylistProgressTracker? = null
    ): List<ChannelEntity> {
        tracker?.stage("Loading provider categories…")
        val parsed = sourceUrl.toHttpUrlOrNull() ?: return emptyList<ChannelEntity>()
        val username = parsed.queryParameter("username").orEmpty()
        val password = parsed.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || parsed.host.isBlank()) return emptyList<ChannelEntity>()

        val base = normalizedBaseUri(sourceUrl)
        // The output query parameter picks the file extension of live stream URLs.
        val output = parsed.queryParameter("output")?.takeIf { it.isNotBlank() } ?: "ts"

        // Categories are loaded one after another, then each section in turn.
        val liveCategories = fetchXtreamCategoryMap(base, username, password, "get_live_categories", "Live TV")
        val vodCategories = fetchXtreamCategoryMap(base, username, password, "get_vod_categories", "Movies")
        val seriesCategories = fetchXtreamCategoryMap(base, username, password, "get_series_categories", "Series")
        println(
            "Xtream groups fetched live=${liveCategories.size} movies=${vodCategories.size} series=${seriesCategories.size}"
        )
        val fetchStart = System.currentTimeMillis()

        tracker?.stage("Loading channels…")
        // Live TV gets two download attempts, movies and series the default three. Each callback
        // passes a running count for its type to the tracker.
        val live = fetchXtreamLiveChannels(base, username, password, output, liveCategories) { total ->
            reportLiveCount(tracker, total)
        }
        tracker?.stage("Loading movies…")
        val movies = fetchXtreamVodMovies(base, username, password, vodCategories) { total ->
            reportMovieCount(tracker, total)
        }
        tracker?.stage("Loading series…")
        val series = fetchXtreamSeries(base, username, password, seriesCategories) { total ->
            reportSeriesCount(tracker, total)
        }

        // Published once after all three sections, so the tracker's final counts cover the full
        // catalogue.
        tracker?.publish()
        println(
            "Xtream catalogue fetched live=${live.size} movies=${movies.size} series=${series.size} elapsedMs=${System.currentTimeMillis() - fetchStart}"
        )

        // The order is live, then movies, then series, and the sections are not deduplicated
        // against each other.
        return live + movies + series
    }

    internal fun augmentEmptyXtreamSectionsFromLive(channels: List<ChannelEntity>): List<ChannelEntity> {
        // Only types with no rows at all trigger recovery. A single movie is enough to skip movie
        // recovery.
        val needsMoviesRecovery = channels.none { it.contentType == ChannelContentType.MOVIE }
        val needsSeriesRecovery = channels.none { it.contentType == ChannelContentType.SERIES }
        if (!needsMoviesRecovery && !needsSeriesRecovery) return channels

        val extras = fallbackVodEntriesFromLive(
            channels,
            needsMoviesRecovery,
            needsSeriesRecovery
        )
        if (extras.isNotEmpty()) {
            val recoveredMovies = extras.count { it.contentType == ChannelContentType.MOVIE }
            val recoveredSeries = extras.count { it.contentType == ChannelContentType.SERIES }
            println("Recovered provider live-library entries: movies=$recoveredMovies shows=$recoveredSeries")
        }
        // The original live rows stay, so each recovered stream appears both as live and as a
        // movie or series row.
        return channels + extras
    }

    /**
     * Fills in the movie or series sections that the Xtream API result lacks by
     * downloading the source M3U playlist and merging its matching rows into the
     * channel list.
     */
    fun recoverMissingXtreamSectionsFromM3u(
        sourceUrl: String,
        apiChannels: List<ChannelEntity>
    ): List<ChannelEntity> {
        val haveMovies = apiChannels.any { it.contentType == ChannelContentType.MOVIE }
        val haveSeries = apiChannels.any { it.contentType == ChannelContentType.SERIES }
        val missing = buildSet {
            if (!haveMovies) add(ChannelContentType.MOVIE)
            if (!haveSeries) add(ChannelContentType.SERIES)
        }
        // Nothing is downloaded when both movies and series already exist.
        if (missing.isEmpty()) return apiChannels

        // Up to three attempts; only connection resets and unexpected stream ends are retried.
        fun downloadRecoveredChannels(): List<ChannelEntity> {
            var lastError: IOException? = null
            repeat(3) { attempt ->
                try {
                    client.newCall(playlistRequest(sourceUrl)).execute().use { response ->
                        if (!response.isSuccessful) {
                            println("Xtream M3U recovery unavailable (HTTP ${response.code})")
                            return emptyList()
                        }
                        val body = response.body ?: return emptyList()
                        val parser = M3uParser.LineParser()
                        val recovered = mutableListOf<ChannelEntity>()
                        body.byteStream().bufferedReader().useLines { lines ->
                            lines.forEach forEachLine@{ line ->
                                val parsed = parser.accept(line) ?: return@forEachLine
                                // Each parsed row is classified with normalizeContentType, and
                                // only the missing types are kept. The playlistId of 0 is a
                                // placeholder until the rows are saved.
                                val type = normalizeContentType(
                                    parsed.contentType,
                                    parsed.groupTitle,
                                    parsed.name,
                                    parsed.streamUrl
                                )
                                if (type in missing) {
                                    recovered += ChannelEntity(
                                        playlistId = 0L,
                                        name = parsed.name,
                                        streamUrl = parsed.streamUrl,
                                        logoUrl = parsed.logoUrl,
                                        groupTitle = parsed.groupTitle,
                                        tvgId = parsed.tvgId,
                                        tvgName = parsed.tvgName,
                                        contentType = type
                                    )
                                }
                            }
                        }
                        return recovered
                    }
                } catch (e: IOException) {
                    lastError = e
                    // Only resets and truncated responses are retried, with 500 ms and then 1,000
                    // ms waits. Anything else is thrown to the runCatching below.
                    if (attempt < 2 && isResetOrUnexpectedEnd(e)) {
                        Thread.sleep(500L * (attempt + 1))
                    } else {
                        throw e
                    }
                }
            }
            throw lastError ?: IOException("Playlist download failed")
        }

        // Any failure is logged with sensitive text redacted and turned into an empty list, so the
        // API catalogue is returned unchanged.
        val recovered = runCatching {
            downloadRecoveredChannels()
        }.getOrElse { e ->
            println("Xtream M3U recovery failed: ${redactSensitiveText(e.message.orEmpty())}")
            emptyList()
        }

        // The merge adds only rows of still-missing types whose stream URL is new, so duplicates
        // inside the M3U are dropped too.
        val firstPass = mergeXtreamCatalogWithM3uRecovery(apiChannels, recovered)
        val merged = firstPass

        if (merged.size > apiChannels.size) {
            println(
                "Recovered ${merged.size - apiChannels.size} missing Xtream VOD/Series entries from M3U"
            )
        }
        return merged
    }

    /**
     * Maps category_id to category_name, using fallbackName when a name is missing. A later
     * duplicate id overwrites an earlier one. Any failure, including an empty array after three
     * attempts, gives an empty map, and channels then use the section's default group.
     */
    private suspend fun fetchXtreamCategoryMap(
        baseUri: HttpUrl,
        username: String,
        password: String,
        action: String,
        fallbackName: String
    ): Map<String, String> = runCatching {
        val array = downloadJsonArrayWithRetry(
            xtreamApiUrl(baseUri, username, password, action),
            3,
            true
        ) ?: return@runCatching emptyMap()

        buildMap {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                put(
                    item.optString("category_id"),
                    item.optString("category_name", fallbackName)
                )
            }
        }
    }.getOrElse { e ->
        println("Failed to load Xtream categories: $action ${redactSensitiveText(e.message.orEmpty())}")
        emptyMap()
    }

    /**
     * Records with a blank stream id are dropped by the mapper, and a null result from the retry
     * helper becomes an empty list.
     */
    private suspend fun fetchXtreamLiveChannels(
        baseUri: HttpUrl,
        username: String,
        password: String,
        output: String,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<ChannelEntity> =
        downloadXtreamChannelsWithRetry(
            xtreamApiUrl(baseUri, username, password, "get_live_streams"),
            2,
            onCount = onCount
        ) { item ->
            liveChannelFromRecord(
                streamRepository = this,
                baseUri = baseUri,
                username = username,
                password = password,
                output = output,
                categories = categories,
                item = item
            )
        } ?: emptyList()

    /**
     * Uses the default three attempts. Movie URLs take the record's container extension, with mp4
     * as the default.
     */
    private suspend fun fetchXtreamVodMovies(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<ChannelEntity> =
        downloadXtreamChannelsWithRetry(
            xtreamApiUrl(baseUri, username, password, "get_vod_streams"),
            onCount = onCount
        ) { item ->
            movieChannelFromRecord(
                streamRepository = this,
                baseUri = baseUri,
                username = username,
                password = password,
                categories = categories,
                item = item
            )
        } ?: emptyList()

    // Retries with a one-second pause between attempts; returns null once every attempt failed.
    private suspend fun downloadJsonArrayWithRetry(
        url: String,
        attempts: Int = 3,
        retryEmpty: Boolean = true
    ): JSONArray? {
        // Example with 3 attempts: fail, wait 1 s, fail, wait 1 s, fail, then log and return null,
        // so at most two delays. With retryEmpty false, an empty array is returned at once.
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            val result = runCatching { JSONArray(downloadText(url).content) }
            result.getOrNull()?.let { array ->
                if (!retryEmpty || array.length() > 0) return array
            }
            // A successful but empty array is recorded as an "empty catalogue" failure, so the log
            // names a cause.
            lastError = result.exceptionOrNull() ?: IOException("Xtream endpoint returned an empty catalogue")
            if (attempt < attempts - 1) delay(1_000)
        }
        System.out.println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    // Streams the JSON array record by record; an empty result counts as a failed attempt.
    private suspend fun downloadXtreamChannelsWithRetry(
        url: String,
        attempts: Int = 3,
        onCount: (Int) -> Unit = {},
        mapper: (XtreamJsonRecord) -> ChannelEntity?
    ): List<ChannelEntity>? {
        // The body is parsed as a stream, record by record, instead of being loaded into one
        // string.
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            onCount(0)
            val result = runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "IPTVSmartersPro")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("Xtream endpoint returned no body")
                    buildList {
                        body.byteStream().use { input ->
                            parseXtreamJsonArray(input) { item ->
                                // Records the mapper drops are not counted; progress reports 1, 2,
                                // 3 and so on for the kept ones.
                                collectMappedRecord(mapper, this, onCount, item)
                            }
                        }
                    }
                }
            }
            // An empty result counts as a failure and is retried after the delay.
            result.getOrNull()?.let { channels ->
                if (channels.isNotEmpty()) return channels
            }
            lastError = result.exceptionOrNull() ?: IOException("Xtream endpoint returned an empty catalogue")
            if (attempt < attempts - 1) delay(1_000)
        }
        System.out.println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    /**
     * Series rows point at the get_series_info API URL, not a playable stream. Their episodes are
     * resolved later.
     */
    private suspend fun fetchXtreamSeries(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<ChannelEntity> = downloadXtreamChannelsWithRetry(
        url = xtreamApiUrl(baseUri, username, password, "get_series"),
        onCount = onCount
    ) { item ->
        seriesChannelFromRecord(this, baseUri, username, password, categories, item)
    } ?: emptyList()

    fun xtreamXmltvUrl(sourceUrl: String): String? {
        val parsed = sourceUrl.toHttpUrlOrNull()
        val username = parsed?.queryParameter("username").orEmpty()
        val password = parsed?.queryParameter("password").orEmpty()
        if (parsed == null || username.isBlank() || password.isBlank() || parsed.host.isBlank()) return null
        return normalizedBaseUri(sourceUrl)
            .newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
            .toString()
    }

    /**
     * Fetch account expiration date from the source URL's query or, failing that,
     * from the Xtream Codes player_api.php user_info.
     * Returns epoch milliseconds, or null if unavailable.
     */
    internal fun fetchPlaylistExpiration(sourceUrl: String): Long? {
        // The source URL's own query is checked first, with no network work.
        expirationFromQuery(sourceUrl)?.let { return it }
        val uri = sourceUrl.toHttpUrlOrNull()
        if (uri == null) {
            println("ExpiryFetch: invalid URL — sourceUrl='${sourceUrl.redactSensitiveText().take(200)}'")
            return null
        }
        val username = uri.queryParameter("username").orEmpty()
        val password = uri.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || uri.host.isBlank()) {
            println("ExpiryFetch: missing credentials or host")
            return null
        }
        val apiUri = normalizedBaseUri(sourceUrl)
            .newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
        println("ExpiryFetch: calling ${apiUri.toString().redactSensitiveText()}")

        val downloaded = runCatching {
            downloadText(apiUri.toString())
        }.onFailure {
            println("ExpiryFetch: download error ${it.message.orEmpty().redactSensitiveText()}")
        }.getOrNull() ?: return null

        println("ExpiryFetch: HTTP ${downloaded.httpStatus}, body length=${downloaded.content.length}, body=${downloaded.content.take(300).redactSensitiveText()}")

        val payload = runCatching { JSONObject(downloaded.content) }.onFailure {
            println("ExpiryFetch: JSON parse error ${it.message.orEmpty().redactSensitiveText()}")
        }.getOrNull() ?: return null
        val userInfo = payload.optJSONObject("user_info") ?: run {
            println("ExpiryFetch: no user_info in response")
            return null
        }
        // A blank value or the literal text "null" is treated as missing.
        val expDateRaw = userInfo.optString("exp_date").takeIf { it.isNotBlank() && it != "null" }
        println("ExpiryFetch: exp_date raw='${expDateRaw}'")
        val result = parseExpirationValue(expDateRaw)
        println("ExpiryFetch: parsed=$result")
        return result
    }

    /**
     * Takes the first non-blank parameter among the listed names, in that order, and parses it
     * with parseExpirationValue.
     */
    private fun expirationFromQuery(sourceUrl: String): Long? {
        val uri = sourceUrl.toHttpUrlOrNull()
        return parseExpirationValue(
            uri?.let { parsed ->
                listOf("exp_date", "expiration", "expires", "expiry", "expires_at")
                    .firstNotNullOfOrNull { name -> parsed.queryParameter(name)?.takeIf(String::isNotBlank) }
            }
        )
    }

    private fun parseExpirationValue(value: String?): Long? {
        // "0" and blank mean no expiry and give null.
        val raw = value?.trim()?.takeIf { it.isNotBlank() && it != "0" } ?: return null
        // Numeric values above 10^10 are taken as milliseconds, smaller ones as seconds
        raw.toLongOrNull()?.let { seconds ->
            val millis = if (seconds > 10_000_000_000L) seconds else seconds * 1000L
            // Example: a ten-digit value such as 1700000000 is read as seconds and becomes
            // 1700000000000. A thirteen-digit value passes through as milliseconds.
            return millis
        }
        // The formats are tried in order, non-lenient and in the default time zone. A slash date
        // that is valid both ways is therefore read day-first. Unmatched text gives null.
        val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy")
        formats.forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getDefault()
                    isLenient = false
                }.parse(raw)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

internal fun xtreamChannelEpgUrl(sourceUrl: String, streamUrl: String): String? {
    // Thin member wrapper over the top-level builder, so callers inside the class can use a
    // member.
    return buildXtreamChannelEpgUrl(sourceUrl, streamUrl)
}

    /**
     * Same test as hasXtreamCredentials. prefetchPlaylistEpg uses it to decide whether the full
     * XMLTV prefetch is skipped.
     */
    private fun isXtreamSource(sourceUrl: String): Boolean {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return false
        return !uri.queryParameter("username").isNullOrBlank() &&
            !uri.queryParameter("password").isNullOrBlank() &&
            uri.host.isNotBlank()
    }

    /**
     * The action parameter is added only when it is not blank, so a null action gives the bare
     * player_api.php URL with credentials.
     */
    private fun xtreamApiUrl(baseUri: HttpUrl, username: String, password: String, action: String?): String {
        return baseUri.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .apply {
                if (!action.isNullOrBlank()) {
                    addQueryParameter("action", action)
                }
            }
            .build()
            .toString()
    }

    /**
     * Path layout: /live/<username>/<password>/<streamId>.<output>.
     */
    private fun xtreamStreamUrl(baseUri: HttpUrl, username: String, password: String, streamId: String, output: String): String {
        return baseUri.newBuilder()
            .addPathSegment("live")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$output")
            .build()
            .toString()
    }

    /**
     * Path layout: /movie/<username>/<password>/<streamId>.<extension>.
     */
    private fun xtreamMovieUrl(baseUri: HttpUrl, username: String, password: String, streamId: String, extension: String): String {
        return baseUri.newBuilder()
            .addPathSegment("movie")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$extension")
            .build()
            .toString()
    }

    /**
     * Path layout: /series/<username>/<password>/<episodeId>.<extension>.
     */
    private fun xtreamSeriesEpisodeUrl(baseUri: HttpUrl, username: String, password: String, episodeId: String, extension: String): String {
        return baseUri.newBuilder()
            .addPathSegment("series")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$episodeId.$extension")
            .build()
            .toString()
    }

    internal fun resolveXtreamSeriesEpisodeUrl(seriesInfoUrl: String): String? {
        // Takes the first episode after the season sort, in array order within that season.
        // Returns null when nothing loads.
        return loadXtreamSeriesEpisodes(seriesInfoUrl).firstOrNull()?.streamUrl
    }

    /**
     * Reads the credentials from the two path segments after the first "series" segment. It then
     * downloads the get_series list and scores names against the title: an equal key scores 100,
     * containment either way 80, anything else 0. A best score under 80 gives null. The first
     * candidate with the highest score wins, because only a strictly greater score replaces it.
     */
    internal fun resolveDirectXtreamSeriesInfoUrl(streamUrl: String, rawTitle: String): String? {
        val uri = streamUrl.toHttpUrlOrNull() ?: return null
        val segments = uri.pathSegments
        val seriesIndex = segments.indexOfFirst { it.equals("series", ignoreCase = true) }
        if (seriesIndex < 0 || segments.size <= seriesIndex + 2) return null
        val username = segments[seriesIndex + 1]
        val password = segments[seriesIndex + 2]
        if (username.isBlank() || password.isBlank()) return null

        val seriesMapUrl = xtreamApiUrl(
            baseUri = normalizedBaseUri(streamUrl),
            username = username,
            password = password,
            action = "get_series"
        )
        val seriesMapBody = runCatching { downloadText(seriesMapUrl).content }.getOrNull() ?: return null
        val seriesMap = runCatching { JSONArray(seriesMapBody) }.getOrNull() ?: return null
        val targetTitle = seriesLookupKey(rawTitle)
        var bestId: String? = null
        var bestScore = -1
        for (index in 0 until seriesMap.length()) {
            val obj = seriesMap.optJSONObject(index) ?: continue
            val candidateKey = seriesLookupKey(obj.optString("name"))
            val score = when {
                candidateKey == targetTitle -> 100
                candidateKey.contains(targetTitle) || targetTitle.contains(candidateKey) -> 80
                else -> 0
            }
            if (score > bestScore) {
                bestScore = score
                // When the winning entry has a blank series_id, bestId becomes null and the
                // function returns null.
                bestId = obj.optString("series_id").takeIf { it.isNotBlank() }
            }
        }
        val seriesId = bestId ?: return null
        if (bestScore < 80) return null
        return xtreamApiUrl(
            baseUri = normalizedBaseUri(streamUrl),
            username = username,
            password = password,
            action = "get_series_info"
        ) + "&series_id=$seriesId"
    }

    /**
     * Normalizes titles for matching. Example: "Breaking Bad S01E05 1080p" becomes "breaking bad",
     * and "Doctor Who (2005) Series 3" becomes "doctor who 2005". Episode codes, season or series
     * numbers and anything after them, and quality tags are removed, and other punctuation turns
     * into single spaces.
     */
    private fun seriesLookupKey(input: String): String {
        return input.lowercase(Locale.UK)
            .substringBefore(" s01e")
            .substringBefore(" s02e")
            .substringBefore(" s03e")
            .substringBefore(" s04e")
            .substringBefore(" s05e")
            .substringBefore(" s06e")
            .substringBefore(" s07e")
            .substringBefore(" s08e")
            .substringBefore(" s09e")
            .substringBefore(" s10e")
            .replace(Regex("""\bs\d{1,2}\s*e\d{1,3}\b.*$"""), " ")
            .replace(Regex("""\bseason\s*\d+\s*(episode|ep)?\s*\d*\b.*$"""), " ")
            .replace(Regex("""\bserie?s?\s*\d+\b.*$"""), " ")
            .replace(Regex("""\b(4k|uhd|fhd|hd|sd|1080p|720p)\b"""), " ")
            .replace(Regex("""[^a-z0-9]+"""), " ")
            .trim()
    }

    /**
     * Needs username and password in the info URL's query. The episodes object's keys are taken as
     * seasons and sorted. For each episode the id falls back from id to episode_id to stream_id,
     * and the extension from container_extension to containerExtension to mp4. The number defaults
     * to position + 1, and the title falls back to name and then "Episode N". Entries with no id
     * are skipped.
     */
    fun loadXtreamSeriesEpisodes(seriesInfoUrl: String): List<SeriesEpisode> {
        val url = seriesInfoUrl.toHttpUrlOrNull() ?: return emptyList()
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank()) return emptyList()

        val root = runCatching {
            JSONObject(downloadText(seriesInfoUrl).content)
        }.onFailure { error ->
            println("Failed to resolve Xtream series episode ${redactSensitiveText(error.message.orEmpty())}")
        }.getOrNull() ?: return emptyList()
        val episodes = root.optJSONObject("episodes") ?: return emptyList()
        val baseUri = normalizedBaseUri(seriesInfoUrl)
        val result = mutableListOf<SeriesEpisode>()
        episodes.keys().asSequence().sortedWith(seasonKeyComparator()).forEach { seasonKey ->
            val episodeArray = episodes.optJSONArray(seasonKey) ?: return@forEach
            for (index in 0 until episodeArray.length()) {
                val episode = episodeArray.optJSONObject(index) ?: continue
                val episodeId = episode.optString("id")
                    .ifBlank { episode.optString("episode_id") }
                    .ifBlank { episode.optString("stream_id") }
                if (episodeId.isBlank()) continue
                val extension = episode.optString("container_extension")
                    .ifBlank { episode.optString("containerExtension") }
                    .ifBlank { "mp4" }
                val episodeNumber = episode.optInt("episode_num", index + 1)
                val title = episode.optString("title")
                    .ifBlank { episode.optString("name") }
                    .ifBlank { "Episode $episodeNumber" }
                result += SeriesEpisode(
                    season = seasonKey.ifBlank { "1" },
                    episodeNumber = episodeNumber,
                    title = title,
                    streamUrl = xtreamSeriesEpisodeUrl(baseUri, username, password, episodeId, extension)
                )
            }
        }
        return result
    }

    /**
     * Numeric keys come first in numeric order, then the other keys alphabetically without regard
     * to case. Example: ["10", "2", "Specials"] sorts to "2", "10", "Specials".
     */
    private fun seasonKeyComparator(): Comparator<String> = Comparator { left, right ->
        val leftNumber = left.toIntOrNull()
        val rightNumber = right.toIntOrNull()
        when {
            leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> left.compareTo(right, ignoreCase = true)
        }
    }

    private fun streamIdFromUrl(url: String): String? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        val path = httpUrl.encodedPath
        return Regex("""/live/[^/]+/[^/]+/(\d+)(?:\.[^/.]+)?$""").find(path)?.groupValues?.getOrNull(1)
            ?: path.substringAfterLast('/').substringBefore('.').takeIf { value -> value.all { it.isDigit() } }
    }

    /**
     * The start falls back from start_timestamp to start to start_time, and the stop from
     * stop_timestamp to end_timestamp to stop to end. An entry without either is skipped. Titles
     * and descriptions go through decodeXtreamText, and a blank title becomes "Programme".
     */
    private fun fetchXtreamEpgListings(
        url: String,
        channel: ChannelFavouriteRow,
        userAgent: String?
    ): List<EpgProgrammeEntity> {
        val listings = loadXtreamEpgListings(url, userAgent)
        val now = System.currentTimeMillis()
        val result = mutableListOf<EpgProgrammeEntity>()
        for (index in 0 until listings.length()) {
            val programme = listings.optJSONObject(index) ?: continue
            val start = xtreamEpgMillis(programme.optString("start_timestamp").takeIf { it.isNotBlank() }
                ?: programme.optString("start").takeIf { it.isNotBlank() }
                ?: programme.optString("start_time").takeIf { it.isNotBlank() }) ?: continue
            val stop = xtreamEpgMillis(programme.optString("stop_timestamp").takeIf { it.isNotBlank() }
                ?: programme.optString("end_timestamp").takeIf { it.isNotBlank() }
                ?: programme.optString("stop").takeIf { it.isNotBlank() }
                ?: programme.optString("end").takeIf { it.isNotBlank() }) ?: continue
            // 14 days is 1,209,600,000 ms. A programme that has ended is kept only if
            // hasProviderArchive() is true and it ended within that window.
            val retainForFourteenDayCatchUp = programme.hasProviderArchive() && stop >= now - 14L * 24L * 60L * 60L * 1000L
            if (stop <= now && !retainForFourteenDayCatchUp) continue
            // channelId falls back from tvgId to tvgName to the channel name, and channelName from
            // tvgName to name, so the rows can be matched by the same identifiers that were used
            // to delete them.
            result += EpgProgrammeEntity(
                playlistId = channel.playlistId,
                channelId = channel.tvgId?.takeIf { it.isNotBlank() } ?: channel.tvgName?.takeIf { it.isNotBlank() } ?: channel.name,
                channelName = channel.tvgName?.takeIf { it.isNotBlank() } ?: channel.name,
                title = decodeXtreamText(programme.optString("title")).ifBlank { "Programme" },
                description = decodeXtreamText(programme.optString("description")).ifBlank { null },
                startMillis = start,
                stopMillis = stop
            )
        }
        return result
    }

    fun loadXtreamEpgListings(url: String, userAgent: String?): JSONArray {
        // Throws if the body is not a JSON object. A missing listings array, under any of the
        // three keys, gives an empty array.
        val root = JSONObject(downloadText(url, userAgent ?: DEFAULT_USER_AGENT).content)
        return root.optJSONArray("epg_listings")
            ?: root.optJSONArray("epg_list")
            ?: root.optJSONArray("listings")
            ?: JSONArray()
    }

    /**
     * Numbers above 10^10 are milliseconds and smaller ones seconds. Other text has a "+02:00"
     * style offset rewritten as "+0200", then is tried against the patterns in order. Patterns
     * without Z use the default time zone. Returns null when nothing parses.
     */
    fun xtreamEpgMillis(value: String?): Long? {
        val raw = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        raw.toLongOrNull()?.let { timestamp -> return if (timestamp > 10_000_000_000L) timestamp else timestamp * 1000L }
        val normalized = raw.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmmssZ",
            "yyyyMMddHHmmss"
        )
        patterns.forEach { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    if (!pattern.contains("Z")) {
                        timeZone = TimeZone.getDefault()
                    }
                }.parse(normalized)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Values are decoded as Base64 UTF-8. Text that is not valid Base64, such as a title with
     * spaces, is returned trimmed as it was.
     */
    private fun decodeXtreamText(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        return runCatching {
            String(Base64.getDecoder().decode(raw), Charsets.UTF_8)
        }.getOrDefault(raw)
    }

    private suspend fun importEpgIfAvailable(playlistId: Long, epgUrl: String?) {
        val cleanEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            fetchAndParseEpg(cleanEpgUrl, playlistId) { batch ->
                importEpgBatch(this, batch)
            }
        }
        // EPG import is best-effort; failures are ignored.
    }

    /**
     * Sends the given user agent and XML Accept header. The status code is not checked, so any
     * body goes to the parser. A missing body, or any parse exception, becomes an
     * IllegalStateException that names the HTTP code.
     */
    private fun fetchAndParseEpg(
        url: String,
        playlistId: Long,
        userAgent: String = "IPTVSmartersPro",
        onBatch: (List<EpgProgrammeEntity>) -> Unit
    ) {
        val epgRequest = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        client.newCall(epgRequest).execute().use { response ->
            val epgBody = response.body
                ?: error("EPG response body was empty (HTTP ${response.code})")
            // Runs the body through decompressIfNeeded first, so both gzipped and plain XMLTV
            // bodies parse.
            val epgStream = decompressIfNeeded(epgBody.byteStream())
            try {
                xmltvParser.parse(epgStream, playlistId, onBatch)
            } catch (e: Exception) {
                error("EPG parse failed (HTTP ${response.code}): ${e.message}")
            }
        }
    }

    /**
     * Peeks at two bytes and resets, so the returned stream still starts at the first byte. An
     * empty stream reads -1 and is returned uncompressed.
     */
    private fun decompressIfNeeded(stream: InputStream): InputStream {
        val buffered = stream as? BufferedInputStream ?: BufferedInputStream(stream)
        buffered.mark(2)
        val byte1 = buffered.read()
        val byte2 = buffered.read()
        buffered.reset()
        // Gzip streams start with the magic bytes 0x1f 0x8b.
        return if (byte1 == 0x1f && byte2 == 0x8b) {
            GZIPInputStream(buffered)
        } else {
            buffered
        }
    }

    /**
     * Reads the whole body into memory whatever the status, and returns it with the status code
     * for the caller to judge. A missing body becomes an empty string.
     */
    private fun downloadText(url: String, userAgent: String = "IPTVSmartersPro"): DownloadedPlaylist {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()

            return DownloadedPlaylist(body, response.code)
        }
    }

    /**
     * Everything runs in one transaction, including consuming the lines sequence, so the source is
     * read while the transaction is open. A failure rolls back the playlist and all its channels.
     */
    private fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        playlistId: AtomicLong,
        lines: Sequence<String>,
        tracker: PlaylistProgressTracker? = null,
        lineParser: M3uParser.LineParser,
        channelCount: AtomicInteger
    ) = database.dorbeZaDatabaseQueries.transaction {
        database.dorbeZaDatabaseQueries.insertPlaylist(
            name = name.ifBlank { "Untitled playlist" },
            source = source,
            sourceType = sourceType,
            epgUrl = epgUrl,
            pin = pin?.trim()?.takeIf { it.isNotBlank() },
            expiresAt = expiresAt,
            createdAt = System.currentTimeMillis()
        )
        // The id goes into an AtomicLong so the caller can still read it after this block returns
        // or throws.
        playlistId.set(database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne())

        // Lines the parser does not complete into a channel return null and are skipped.
        // sourceOrder is the count before the increment, so the order runs 0, 1, 2 and so on.
        lines.forEach { line ->
            val parsedChannel = lineParser.accept(line) ?: return@forEach
            val contentType = normalizeContentType(
                current = parsedChannel.contentType,
                groupTitle = parsedChannel.groupTitle,
                name = parsedChannel.name,
                streamUrl = parsedChannel.streamUrl
            )

            database.dorbeZaDatabaseQueries.insertChannel(
                playlistId = playlistId.get(),
                channelUid = newChannelUid(),
                identityKey = channelIdentityKey(
                    contentType = contentType,
                    tvgId = parsedChannel.tvgId,
                    streamUrl = parsedChannel.streamUrl
                ),
                name = parsedChannel.name,
                streamUrl = parsedChannel.streamUrl,
                logoUrl = parsedChannel.logoUrl,
                groupTitle = parsedChannel.groupTitle ?: "Other",
                tvgId = parsedChannel.tvgId,
                tvgName = parsedChannel.tvgName,
                contentType = contentType,
                sourceOrder = channelCount.get().toLong()
            )
            channelCount.incrementAndGet()
            tracker?.increment(contentType)
        }

        tracker?.stage("Saving playlist…")

        // The EPG URL from the M3U header is stored only when the caller gave none, so a URL the
        // user supplied always wins.
        if (epgUrl.isNullOrBlank() && !lineParser.epgUrl.isNullOrBlank()) {
            database.dorbeZaDatabaseQueries.updatePlaylistEpgUrl(
                epgUrl = lineParser.epgUrl,
                id = playlistId.get()
            )
        }
    }

    /**
     * Inserts the playlist and its channels in one transaction and returns the new id. Multi-row
     * INSERTs are used only when bulk mode is on and a driver exists. Otherwise rows go in one at
     * a time, even with the indexes dropped.
     */
    private fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?,
        channels: List<ChannelEntity>,
        tracker: PlaylistProgressTracker? = null,
        useBulkIndexBuild: Boolean = false
    ): Long {
        val startedAt = System.currentTimeMillis()
        return database.dorbeZaDatabaseQueries.transactionWithResult {
            if (useBulkIndexBuild) {
                dropBulkChannelIndexes()
            }
            database.dorbeZaDatabaseQueries.insertPlaylist(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = epgUrl,
                pin = pin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                createdAt = System.currentTimeMillis()
            )
            val playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()

            try {
                if (useBulkIndexBuild && sqlDriver != null) {
                    insertChannelsInBatches(sqlDriver, playlistId, channels) { saved ->
                        tracker?.saving(saved, channels.size)
                    }
                    // Runs after the raw multi-row INSERTs, which go around the generated queries
                    // and their change notifications.
                    database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                    println("DorbeZaDb: bulk rows inserted rows=${channels.size} elapsedMs=${System.currentTimeMillis() - startedAt}")
                } else {
                    channels.forEachIndexed { index, channel ->
                        database.dorbeZaDatabaseQueries.insertChannel(
                            playlistId = playlistId,
                            channelUid = newChannelUid(),
                            identityKey = channelIdentityKey(
                                contentType = channel.contentType,
                                tvgId = channel.tvgId,
                                streamUrl = channel.streamUrl
                            ),
                            name = channel.name,
                            streamUrl = channel.streamUrl,
                            logoUrl = channel.logoUrl,
                            groupTitle = channel.groupTitle ?: "Other",
                            tvgId = channel.tvgId,
                            tvgName = channel.tvgName,
                            contentType = channel.contentType,
                            sourceOrder = channel.sourceOrder.takeIf { it > 0L } ?: index.toLong()
                        )
                        tracker?.saving(index + 1, channels.size)
                    }
                }
            } finally {
                // Rebuilds the indexes in finally, inside the transaction, so they are restored
                // even when an insert fails and the transaction then rolls back.
                if (useBulkIndexBuild) {
                    tracker?.stage("Organising playlist…")
                    createBulkChannelIndexes()
                }
            }
            if (useBulkIndexBuild) {
                println("DorbeZaDb: bulk import complete rows=${channels.size} elapsedMs=${System.currentTimeMillis() - startedAt}")
            }
            playlistId
        }
    }

        /**
         * Body text and HTTP status from downloadText. The status is carried because downloadText
         * does not reject failed responses.
         */
        private data class DownloadedPlaylist(
                val content: String,
                val httpStatus: Int
        )

        private data class M3uGroupHint(
                val groupTitle: String?,
                val logoUrl: String?,
                val tvgId: String?,
                val tvgName: String?,
                val sourceOrder: Long
        )

        /**
         * Result of a streamed import. playlistId is null when no channel was saved, and
         * httpStatus is 0 when the caller passed none.
         */
        internal data class StreamedSaveResult(
                val playlistId: Long?,
                val sawContent: Boolean,
                val httpStatus: Int
        )


    private fun buildXtreamLiveChannel(baseUri: HttpUrl, username: String, password: String, output: String, categories: Map<String, String>, item: XtreamJsonRecord): ChannelEntity? {
        val streamId = item.streamId
        if (streamId.isBlank()) return null

        val streamName = item.name.orEmpty().ifBlank { "Channel $streamId" }
        return ChannelEntity(
            playlistId = 0L,
            name = streamName,
            streamUrl = xtreamStreamUrl(baseUri, username, password, streamId, output),
            logoUrl = item.streamIcon.ifBlank { null },
            groupTitle = categories[item.categoryId] ?: "Live TV",
            tvgId = item.epgChannelId.ifBlank { null },
            tvgName = streamName,
            contentType = ChannelContentType.LIVE
        )
    }

    private fun buildXtreamVodChannel(baseUri: HttpUrl, username: String, password: String, categories: Map<String, String>, item: XtreamJsonRecord): ChannelEntity? {
        val streamId = item.streamId
        if (streamId.isBlank()) return null

        val streamName = item.name.orEmpty().ifBlank { "Movie $streamId" }
        val extension = item.containerExtension.orEmpty().ifBlank { "mp4" }
        return ChannelEntity(
            playlistId = 0L,
            name = streamName,
            streamUrl = xtreamMovieUrl(baseUri, username, password, streamId, extension),
            logoUrl = item.streamIcon.ifBlank { null },
            groupTitle = categories[item.categoryId] ?: "Movies",
            tvgId = null,
            tvgName = streamName,
            contentType = ChannelContentType.MOVIE
        )
    }

    private fun buildXtreamSeriesChannel(baseUri: HttpUrl, username: String, password: String, categories: Map<String, String>, item: XtreamJsonRecord): ChannelEntity? {
        val seriesId = item.seriesId
        if (seriesId.isBlank()) return null

        val seriesName = item.name.orEmpty().ifBlank { "Series $seriesId" }
        return ChannelEntity(
            playlistId = 0L,
            name = seriesName,
            streamUrl = "${xtreamApiUrl(baseUri, username, password, "get_series_info")}&series_id=$seriesId",
            logoUrl = item.cover.ifBlank { item.streamIcon.ifBlank { null } },
            groupTitle = categories[item.categoryId] ?: "Series",
            tvgId = null,
            tvgName = seriesName,
            contentType = ChannelContentType.SERIES
        )
    }

    private fun addMappedChannel(mapper: (XtreamJsonRecord) -> ChannelEntity?, buildList: MutableList<ChannelEntity>, record: XtreamJsonRecord) {
        mapper(record)?.let(buildList::add)
    }

    private fun insertEpgProgrammes(batch: List<EpgProgrammeEntity>, transaction: TransactionWithoutReturn) {
        batch.forEach {
            database.dorbeZaDatabaseQueries.insertEpgProgramme(
                it.playlistId,
                it.channelId,
                it.channelName,
                it.title,
                it.subtitle,
                it.description,
                it.startMillis,
                it.stopMillis
            )
        }
    }

    private fun insertEpgBatch(batch: List<EpgProgrammeEntity>) {
        database.transaction { insertEpgProgrammes(batch, this) }
    }

    companion object {
        private const val TAG = "StreamRepository"
        /**
         * The user agent that loadXtreamEpgListings falls back to when the caller gives none.
         */
        const val DEFAULT_USER_AGENT = "IPTVSmartersPro"
        private const val PLAYLIST_DOWNLOAD_ATTEMPTS = 3
        private const val BULK_CHANNEL_INDEX_THRESHOLD = 10_000
        private const val BULK_INSERT_ROWS_PER_STATEMENT = 80
        private const val BULK_INSERT_BOUND_COLUMNS = 11
        private const val M3U_GROUP_HINT_TIMEOUT_SECONDS = 90L
        private const val MAX_M3U_GROUP_HINTS = 300_000L
        private const val ENABLE_M3U_GROUP_HINTS = false

        // 30 days.
        private const val INACTIVE_CHANNEL_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L

        /** Channel count from which an import is logged as a bulk import. */
        const val LARGE_IMPORT_THRESHOLD: Int = 10_000

        /** Rows per INSERT statement; 11 bound parameters per row gives 880 per statement. */
        const val INSERT_BATCH_SIZE: Int = 80

                /**
                 * Binds 11 values per row in the column order of insertChannelsInBatches' INSERT,
                 * with parameterIndex running from 0 to 11 × batch size − 1.
                 */
                private fun bindChannelBatch(
                        batch: List<ChannelEntity>,
                        batchIndex: Int,
                        playlistId: Long,
                        importUidPrefix: String,
                        statement: SqlPreparedStatement
                ) {
                        var parameterIndex = 0
                        batch.forEachIndexed { itemIndex, channel ->
                                val importOrder = batchIndex * 80 + itemIndex
                                statement.bindLong(parameterIndex++, playlistId)
                                statement.bindString(
                                        parameterIndex++,
                                        "$importUidPrefix-$importOrder"
                                )
                                statement.bindString(
                                        parameterIndex++,
                                        channelIdentityKey(
                                                contentType = channel.contentType,
                                                tvgId = channel.tvgId,
                                                streamUrl = channel.streamUrl
                                        )
                                )
                                statement.bindString(parameterIndex++, channel.name)
                                statement.bindString(parameterIndex++, channel.streamUrl)
                                // Nullable values such as logoUrl, tvgId and tvgName are bound as
                                // SQL NULL.
                                statement.bindString(parameterIndex++, channel.logoUrl)
                                statement.bindString(
                                        parameterIndex++,
                                        channel.groupTitle ?: "Other"
                                )
                                statement.bindString(parameterIndex++, channel.tvgId)
                                statement.bindString(parameterIndex++, channel.tvgName)
                                // The enum name is stored as text, for example "MOVIE".
                                statement.bindString(parameterIndex++, channel.contentType.name)
                                // Falls back to the position in the import when the source gave no order.
                                statement.bindLong(
                                        parameterIndex++,
                                        channel.sourceOrder.takeIf { it > 0L }
                                                ?: importOrder.toLong()
                                )
                        }
                }

                private fun buildBulkChannelIndex(
                        name: String,
                        action: () -> Unit
                ) {
                        val startedAt = System.currentTimeMillis()
                        action()
                        println(
                                "DorbeZaDb: index built name=$name elapsedMs=${System.currentTimeMillis() - startedAt}"
                        )
                }

                /**
                 * Receives the live row count reported while the live section downloads and
                 * records it on the tracker, if there is one.
                 */
                private fun reportLiveCount(tracker: PlaylistProgressTracker?, count: Int) {
                        tracker?.set(ChannelContentType.LIVE, count)
                }

                private fun reportMovieCount(tracker: PlaylistProgressTracker?, count: Int) {
                        tracker?.set(ChannelContentType.MOVIE, count)
                }

                private fun reportSeriesCount(tracker: PlaylistProgressTracker?, count: Int) {
                        tracker?.set(ChannelContentType.SERIES, count)
                }

                /**
                 * Drops records with a blank stream id. A blank name becomes "Channel <id>", an
                 * unknown category uses "Live TV", and epg_channel_id becomes tvgId so the channel
                 * can be matched to guide data. playlistId 0 is a placeholder until the row is
                 * saved.
                 */
                private fun liveChannelFromRecord(
                        streamRepository: StreamRepository,
                        baseUri: HttpUrl,
                        username: String,
                        password: String,
                        output: String,
                        categories: Map<String, String>,
                        item: XtreamJsonRecord
                ): ChannelEntity? {
                        val streamId = item.streamId.takeIf(String::isNotBlank) ?: return null
                        val name = item.name.takeIf(String::isNotBlank) ?: "Channel $streamId"
                        val streamUrl =
                                streamRepository.run {
                                        xtreamStreamUrl(baseUri, username, password, streamId, output)
                                }
                        return ChannelEntity(
                                playlistId = 0L,
                                name = name,
                                streamUrl = streamUrl,
                                logoUrl = item.streamIcon.takeIf(String::isNotBlank),
                                groupTitle = categories[item.categoryId] ?: "Live TV",
                                tvgId = item.epgChannelId.takeIf(String::isNotBlank),
                                tvgName = name,
                                contentType = ChannelContentType.LIVE
                        )
                }

                /**
                 * Drops records with a blank stream id. The extension defaults to mp4, a blank
                 * name becomes "Movie <id>", and an unknown category uses "Movies".
                 */
                private fun movieChannelFromRecord(
                        streamRepository: StreamRepository,
                        baseUri: HttpUrl,
                        username: String,
                        password: String,
                        categories: Map<String, String>,
                        item: XtreamJsonRecord
                ): ChannelEntity? {
                        val streamId = item.streamId.takeIf(String::isNotBlank) ?: return null
                        val name = item.name.takeIf(String::isNotBlank) ?: "Movie $streamId"
                        val containerExtension =
                                item.containerExtension.takeIf(String::isNotBlank) ?: "mp4"
                        val streamUrl =
                                streamRepository.run {
                                        xtreamMovieUrl(baseUri, username, password, streamId, containerExtension)
                                }
                        return ChannelEntity(
                                playlistId = 0L,
                                name = name,
                                streamUrl = streamUrl,
                                logoUrl = item.streamIcon.takeIf(String::isNotBlank),
                                groupTitle = categories[item.categoryId] ?: "Movies",
                                tvgId = null,
                                tvgName = name,
                                contentType = ChannelContentType.MOVIE
                        )
                }

                /**
                 * A record the mapper rejects is neither added nor counted, so progress reports
                 * the size of the kept list.
                 */
                private fun collectMappedRecord(
                        mapper: (XtreamJsonRecord) -> ChannelEntity?,
                        channels: MutableList<ChannelEntity>,
                        onCount: (Int) -> Unit,
                        record: XtreamJsonRecord
                ) {
                        mapper(record)?.let {
                                channels.add(it)
                                onCount(channels.size)
                        }
                }

                /**
                 * Series rows store the get_series_info API URL with series_id appended, not a
                 * playable stream. The logo prefers cover over stream_icon, and an unknown
                 * category uses "Series".
                 */
                private fun seriesChannelFromRecord(
                        streamRepository: StreamRepository,
                        baseUri: HttpUrl,
                        username: String,
                        password: String,
                        categories: Map<String, String>,
                        item: XtreamJsonRecord
                ): ChannelEntity? {
                        val seriesId = item.seriesId.takeIf(String::isNotBlank) ?: return null
                        val name = item.name.takeIf(String::isNotBlank) ?: "Series $seriesId"
                        val streamUrl =
                                streamRepository.run {
                                        xtreamApiUrl(baseUri, username, password, "get_series_info") +
                                                "&series_id=$seriesId"
                                }
                        return ChannelEntity(
                                playlistId = 0L,
                                name = name,
                                streamUrl = streamUrl,
                                logoUrl =
                                        item.cover.takeIf(String::isNotBlank)
                                                ?: item.streamIcon.takeIf(String::isNotBlank),
                                groupTitle = categories[item.categoryId] ?: "Series",
                                tvgId = null,
                                tvgName = name,
                                contentType = ChannelContentType.SERIES
                        )
                }

                private fun importEpgBatch(repo: StreamRepository, batch: List<EpgProgrammeEntity>) {
                        repo.database.transaction {
                                batch.forEach { programme ->
                                        repo.database.dorbeZaDatabaseQueries
                                                .insertEpgProgramme(
                                                        playlistId = programme.playlistId,
                                                        channelId = programme.channelId,
                                                        channelName = programme.channelName,
                                                        title = programme.title,
                                                        subtitle = programme.subtitle,
                                                        description = programme.description,
                                                        startMillis = programme.startMillis,
                                                        stopMillis = programme.stopMillis
                                                )
                                }
                        }
                }

                private fun ignoreLiveCount(count: Int) {}

                private fun ignoreMovieCount(count: Int) {}

                private fun ignoreSeriesCount(count: Int) {}

                private fun ignoreDownloadCount(count: Int) {}

        private const val DATA_INPUT_BATCH_SIZE = 80
    }
}

/**
 * Returns apiChannels unchanged when nothing is missing or there is nothing to add. Otherwise it
 * appends M3U rows of the missing types whose stream URL is new. Example: an API list of only live
 * rows, plus two M3U movies sharing one URL and one live row, gains one movie.
 */
fun mergeXtreamCatalogWithM3uRecovery(
    apiChannels: List<ChannelEntity>,
    m3uChannels: List<ChannelEntity>,
): List<ChannelEntity> {
    val missingVodTypes = buildSet {
        if (apiChannels.none { it.contentType == ChannelContentType.MOVIE }) add(ChannelContentType.MOVIE)
        if (apiChannels.none { it.contentType == ChannelContentType.SERIES }) add(ChannelContentType.SERIES)
    }
    if (missingVodTypes.isEmpty() || m3uChannels.isEmpty()) {
        return apiChannels
    }

    // The set is pre-sized for both lists. add returns false for a URL already seen, which drops
    // both API duplicates and repeats within the M3U.
    val existingUrls = HashSet<String>(apiChannels.size + m3uChannels.size)
    apiChannels.forEach { existingUrls.add(it.streamUrl) }

    return buildList(apiChannels.size + m3uChannels.size) {
        addAll(apiChannels)
        m3uChannels.forEach { candidate ->
            if (candidate.contentType in missingVodTypes && existingUrls.add(candidate.streamUrl)) {
                add(candidate)
            }
        }
    }
}

/**
 * Copies live rows into the requested VOD types, with id reset to 0. Names with four or more '#'
 * characters are skipped; otherwise a name such as "##### MOVIES #####" would match the movie
 * pattern. The movie test comes first, so a "24/7 Movies" group becomes MOVIE even when series are
 * requested too.
 */
fun fallbackVodEntriesFromLive(
    channels: List<ChannelEntity>,
    includeMovies: Boolean,
    includeSeries: Boolean,
): List<ChannelEntity> {
    return channels.asSequence()
        .filter { it.contentType == ChannelContentType.LIVE }
        .filterNot { it.name.count { marker -> marker == '#' } >= 4 }
        .mapNotNull { channel ->
            val group = channel.groupTitle.orEmpty().lowercase()
            val name = channel.name.lowercase()

            val type = when {
                includeMovies && (name.hasLiveLibraryMovieMarker() || group.hasLiveLibraryMovieMarker()) -> ChannelContentType.MOVIE
                // A "24/7" group is treated as series only when series were requested.
                includeSeries && group.contains("24/7") -> ChannelContentType.SERIES
                // " serie " and " series " need spaces on both sides, so those words only match
                // inside a name, not at its start or end.
                includeSeries && (name.contains("original") || name.contains(" serie ") || name.contains(" series ")) -> ChannelContentType.SERIES
                else -> null
            }
            type?.let { channel.copy(id = 0L, contentType = it) }
        }
        .toList()
}

/**
 * Whole words only: "movie", "movies", "film", "films" or "cinema". "moviestar" does not match.
 */
private fun String.hasLiveLibraryMovieMarker(): Boolean =
    Regex("\\b(movies?|films?|cinema)\\b").containsMatchIn(this)

fun buildXtreamChannelEpgUrl(
    sourceUrl: String,
    streamUrl: String,
): String? {
    val source = sourceUrl.toHttpUrlOrNull()
    val stream = streamUrl.toHttpUrlOrNull()
    val sourceUsername = source?.queryParameter("username")?.takeIf { it.isNotBlank() }
    val sourcePassword = source?.queryParameter("password")?.takeIf { it.isNotBlank() }
    val streamSegments = stream?.pathSegments.orEmpty()
    // When no segment is "live" the index is −1, so the first two path segments are read as
    // credentials and the third as the id.
    val liveIndex = streamSegments.indexOfLast { it.equals("live", ignoreCase = true) }
    val useSource = source != null && sourceUsername != null && sourcePassword != null
    val username = if (useSource) {
        sourceUsername
    } else {
        streamSegments.getOrNull(liveIndex + 1)?.takeIf { it.isNotBlank() }
    }
    val password = if (useSource) {
        sourcePassword
    } else {
        streamSegments.getOrNull(liveIndex + 2)?.takeIf { it.isNotBlank() }
    }
    // Stream id from a query parameter, the segment after the credentials, or the file name
    val streamId = stream?.let {
        listOf("stream_id", "stream", "id")
            .firstNotNullOfOrNull { name -> it.queryParameter(name)?.substringBefore('.')?.takeIf { id -> id.all(Char::isDigit) } }
            ?: streamSegments.getOrNull(liveIndex + 3)?.substringBefore('.')?.takeIf { id -> id.all(Char::isDigit) }
            ?: it.encodedPath.substringAfterLast('/').substringBefore('.').takeIf { id -> id.all(Char::isDigit) }
    }
    if (username == null || password == null || streamId == null) return null
    val server = (if (useSource) source else stream) ?: return null
    // With source credentials, the source path is kept minus a trailing .php file, so
    // /panel/get.php keeps /panel. Otherwise the stream path segments before "live" become the
    // prefix.
    val prefixSegments = if (useSource) {
        val segments = server.pathSegments.dropLastWhile { it.isBlank() }
        if (segments.lastOrNull()?.endsWith(".php", ignoreCase = true) == true) segments.dropLast(1) else segments
    } else {
        streamSegments.take(liveIndex.coerceAtLeast(0))
    }

    return HttpUrl.Builder()
        .scheme(server.scheme)
        .host(server.host)
        .port(server.port)
        .apply {
            prefixSegments.filter { it.isNotBlank() }.forEach { addPathSegment(it) }
        }
        .addPathSegment("player_api.php")
        .addQueryParameter("username", username)
        .addQueryParameter("password", password)
        .addQueryParameter("action", "get_simple_data_table")
        .addQueryParameter("stream_id", streamId)
        .build()
        .toString()
}

/**
 * The rules apply in order, and the first one that matches decides. Examples: the group "Adult
 * Movies" is LIVE even with a /movie/ URL; "Show S01E02" is SERIES; a "TV Shows" group turns a
 * MOVIE into SERIES. A "UK| Movies" group stays MOVIE if already typed so, and is otherwise LIVE,
 * because the linear-TV test runs before the movie-group test.
 */
internal fun normalizeContentType(
    current: ChannelContentType,
    groupTitle: String?,
    name: String,
    streamUrl: String,
): ChannelContentType {
    val group = groupTitle.orEmpty()
    // The URL is lowercased, so the path markers below match any case.
    val url = streamUrl.lowercase(Locale.UK)

    return when {
        group.isAdultVodBucket() || name.isAdultVodBucket() -> ChannelContentType.LIVE
        // URL path markers take precedence over name and group hints
        url.contains("/series/") -> ChannelContentType.SERIES
        url.contains("/movie/") || url.contains("/movies/") || url.contains("/vod/") -> ChannelContentType.MOVIE
        // Item name with explicit season/episode code → it's a series episode
        Regex("\\b[Ss]\\d{1,2}\\s*[Ee]\\d{1,3}\\b").containsMatchIn(name) -> ChannelContentType.SERIES
        // Strong series-only signals override even a prior MOVIE type
        group.isStrongSeriesBucket() -> ChannelContentType.SERIES
        // Without a URL or series signal, a channel already typed as a movie stays a movie.
        current == ChannelContentType.MOVIE -> ChannelContentType.MOVIE
        // Sport, series-collection and live-TV signals fall back to live.
        group.isSportBucket() || name.isSportBucket() -> ChannelContentType.LIVE
        name.isSeriesCollectionBucket() -> ChannelContentType.LIVE
        group.isLinearTvBucket() -> ChannelContentType.LIVE
        group.isStrongMovieBucket() -> ChannelContentType.MOVIE
        else -> current
    }
}

/**
 * An English marker is a listed code set off by the start or end of the text, "|", ":", "-" or
 * whitespace, so "en | action" matches and "often" does not.
 */
private val VOD_ENGLISH_MARKER = Regex("(^|[|:\\-\\s])(en|uk|us|usa|gb|ca|au|nz|ie)(?=$|[|:\\-\\s])")

/**
 * A non-English tag must sit between pipes, as in "|de|", with optional spaces inside.
 */
private val VOD_NON_ENGLISH_TAG = Regex("\\|\\s*(in|ir|ph|de|es|fr|it|ar|tr|ru|pt|pl|ro|gr|nl|hu|cz|se|no|dk|fi|br|mx|cn|kr|jp|th|vn|pk|af|il)\\s*\\|")

private val VOD_NON_ENGLISH_NAMES = listOf(
    "tamil", "telug", "malayalam", "kannada", "hindi", "punjabi", "bengali",
    "marathi", "bhojpuri", "urdu", "bollywood", "persian", "farsi", "arabic",
    "turkish", "kurdish", "somali", "russian", "polish", "romania", "hungar",
    "greek", "german", "deutsch", "french", "spanish", "espanol", "latino",
    "italian", "portug", "brasil", "dutch", "swedish", "norweg", "danish",
    "finnish", "albania", "balkan", "exyu", "ex-yu", "chinese", "korean",
    "japanese", "thai", "vietnam", "indonesi", "afghan", "nepali", "sinhala",
)

/**
 * 0 means English or unmarked and 1 means marked non-English. English is tested first, so a group
 * that names both ranks 0. Examples: "EN | Action" gives 0, "|DE| Filme" gives 1 and "Action"
 * gives 0.
 */
internal fun String.vodLanguageRank(): Int {
    val groupLower = lowercase(Locale.UK)
    val isEnglish = groupLower.contains("english") || VOD_ENGLISH_MARKER.containsMatchIn(groupLower)
    if (isEnglish) return 0
    if (VOD_NON_ENGLISH_TAG.containsMatchIn(groupLower) || VOD_NON_ENGLISH_NAMES.any { groupLower.contains(it) }) return 1
    return 0 // unspecified — treat as neutral
}

/**
 * Example: "The Matrix [4K] (1999)" becomes "the matrix". Bracketed text and the four-digit year
 * are removed, and the remaining punctuation runs collapse to single spaces before trimming.
 */
internal fun String.normalizedHintKey(): String {
    // Strips bracketed tags, years and punctuation so title variants compare equal.
    return lowercase(Locale.UK)
        .replace(Regex("\\[[^\\]]*]"), " ")
        .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}

/**
 * Whole-word matches only, so "tv" matches "Sky TV" but not "tvnz"; "antena" followed by a number
 * also counts.
 */
internal fun String.isObviousLinearChannelName(): Boolean {
    val normalized = lowercase(Locale.UK)
    return Regex("\\b(tv|news|noticias|channel|canal|radio|network|live)\\b").containsMatchIn(normalized) ||
            Regex("\\bantena\\s*\\d+\\b").containsMatchIn(normalized)
}

/**
 * Plain substring tests on the lowercased text; "adult" on its own already covers "for adults".
 */
internal fun String.isAdultVodBucket(): Boolean {
    val normalized = lowercase(Locale.UK)
    return "for adults" in normalized ||
            "adult" in normalized ||
            "18+" in normalized ||
            "xxx" in normalized ||
            "porn" in normalized ||
            "sex" in normalized ||
            "erotic" in normalized ||
            "onlyfans" in normalized
}

/**
 * Substring tests plus a country code followed by "|", ":" or "-", as in "UK| News". Spaces are
 * part of some markers, so " live " needs a space on both sides.
 */
private fun String.isLinearTvBucket(): Boolean {
    val value = lowercase(Locale.UK)
    return "sky cinema" in value || " ppv" in value || "ppv " in value || "on air" in value || "24/7" in value ||
            " live " in value || "live tv" in value || " channel" in value ||
            Regex("\\b(uk|us|usa|ca|au|nz|ie)\\s*[|:-]", RegexOption.IGNORE_CASE)
                .containsMatchIn(value)
}

// Groups with explicit VOD naming, e.g. "TOP|2025 MOVIES", "NEW RELEASE MOVIES", "CHRISTMAS MOVIES".
private fun String.isStrongMovieBucket(): Boolean {
    // Any single marker is enough. "top" and a 20xx year both as whole words count, as in
    // "top|2025 movies".
    val value = lowercase(Locale.UK)
    return Regex("\\bvod\\b").containsMatchIn(value) ||
    "movie" in value ||
    "movies" in value ||
    "film" in value ||
    "[multi-lang]" in value ||
    "multi-lang" in value ||
    Regex("\\btop\\b.*\\b20\\d{2}\\b").containsMatchIn(value) ||
    "new release" in value ||
    "christmas" in value ||
    "collection" in value
}

// Numbered series editions of streaming platforms or box sets,
// e.g. "PRIME VIDEO SERIE 1-2-3 WEB-DL".
private fun String.isSeriesCollectionBucket(): Boolean {
    // Needs both a numbered serie, series or season word and one of the platform or box-set
    // phrases. Example: "PRIME VIDEO SERIE 1-2-3" matches and is treated as LIVE, while "SERIES 2"
    // alone does not match.
    val value = lowercase(Locale.UK)
    if (Regex("\\b(serie|series|season)\\s+\\d+\\b").containsMatchIn(value)) {
        val seriesPlatformOrFormat = listOf(
            "prime video", "iplayer", "box set", "boxset",
        )
        if (seriesPlatformOrFormat.any { it in value }) return true
    }
    return false
}

private fun String.isStrongSeriesBucket(): Boolean {
    val value = lowercase(Locale.UK)
    // Substring tests, so "shows" and "season" anywhere in the group make a series.
    // normalizeContentType checks this before keeping an existing MOVIE type.
    return "series" in value ||
            "tv series" in value ||
            "tv show" in value ||
            "shows" in value ||
            "season" in value ||
            "episode" in value ||
            "boxset" in value ||
            "box set" in value
}

private fun String.isSportBucket(): Boolean {
    val value = lowercase(Locale.UK)
    // Substring tests on the lowercased text. normalizeContentType applies them to both group and
    // name, mapping a match to LIVE.
    return listOf(
        "sport", "sports", "football", "soccer", "basketball", "baseball", "hockey",
        "tennis", "golf", "cricket", "rugby", "boxing", "ufc", "formula", "racing",
        "dazn", "sky sports", "espn", "bein", "premier league",
    ).any { it in value }
}

/**
 * Like isSportBucket but with its own list. It adds "f1" and "premier" as plain substrings and
 * leaves out basketball, baseball and hockey.
 */
internal fun String.isSportContent(): Boolean {
    val v = lowercase(Locale.UK)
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
        "premier",
    ).any { v.contains(it) }
}

/**
 * Copies a generated row into ChannelFavouriteRow. isFavourite is true for any positive value of
 * the row's favourite column.
 */
internal fun ObserveChannels.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the single-row query behind observeChannelById.
 */
internal fun ObserveChannelById.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the favourites query used by the "Favourites" branch of observeVisibleChannels.
 */
internal fun ObserveFavouriteChannels.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the single-group query.
 */
internal fun ObserveChannelsForGroup.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the multi-group query.
 */
internal fun ObserveChannelsForGroups.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the uncapped non-VOD search query.
 */
internal fun ObserveChannelsPage.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for rows of the VOD search query.
 */
internal fun ObserveVodSearchPage.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the preview query behind observeContentPreview.
 */
internal fun ObserveContentPreview.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

/**
 * Same mapping for the English-page query used when browsing all movies or series.
 */
internal fun ObserveVodEnglishPage.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )
