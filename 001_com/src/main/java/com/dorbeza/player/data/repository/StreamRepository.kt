/*
 * Central data layer for IPTV playlists, channels, favourites, recent streams and programme
 * guides. Reads are SQLDelight queries exposed as Flows that re-query on the IO dispatcher, and
 * writes run inside database transactions. An import follows one of three routes: an Xtream
 * player_api catalogue (categories first, then live, movie and series lists, patched from the M3U
 * or from live entries when sections are empty), a streamed M3U parsed line by line, or a single
 * HLS or direct URL. Reloads and portal syncs first import into a new playlist and then move its
 * contents onto the existing id. Guide data comes either from a whole XMLTV feed that is staged
 * and swapped in, or from per-channel Xtream listings. Deletions share one mutex, and large
 * imports and deletes drop the channel indexes and rebuild them around the bulk work.
 */
package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.network.ProviderDns
import com.dorbeza.player.data.parser.M3uParser
import com.dorbeza.player.data.parser.XmltvParser
import com.dorbeza.player.data.portal.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.Locale
import kotlinx.coroutines.withContext
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.util.redactSensitiveText
import java.io.IOException
import kotlin.io.lineSequence
import kotlin.io.use
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlinx.coroutines.sync.withLock
import java.net.SocketException
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import com.dorbeza.player.data.parser.XtreamJsonRecord
import com.dorbeza.player.data.parser.parseXtreamJsonArray
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.json.JSONObject
import java.util.Base64
import kotlin.text.Charsets
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref

/**
 * The sqlDriver argument may be null. Without it, deletePlaylist never takes the drop-and-recreate
 * table path, and the private channel-list save never switches to batched raw inserts. Parsers and
 * the portal client are injectable and default to fresh instances.
 */
class StreamRepository(
    val database: DorbeZaDatabase,
    private val sqlDriver: SqlDriver? = null,
    private val parser: M3uParser = M3uParser(),
    private val xmltvParser: XmltvParser = XmltvParser(),
    private val portalClient: PortalClient = PortalClient()
) {
    // Sentinel group filter value that selects every group.
    private val allGroupsFilter: String = "__DORBEZA_ALL_GROUPS__"

    /**
     * A concurrent map keyed by string and holding lists of parsed episodes, so coroutines on
     * different IO threads can read and write it without taking a lock.
     */
    private val seriesEpisodesCache: ConcurrentHashMap<String, List<SeriesEpisode>> = ConcurrentHashMap()

    /**
     * Serialises deletePlaylist and deleteAllPlaylists. deletePlaylist reads channel counts before
     * its transaction and picks a strategy from them, so another delete must not change those
     * counts in between.
     */
    private val playlistDeletionMutex: Mutex = Mutex()

    /**
     * Shared HTTP client for playlist, API and guide downloads. Names are resolved through
     * ProviderDns. Connecting may take 15 seconds, each read may wait 2 minutes, and the whole
     * call is capped at 5 minutes. Redirects are followed, and OkHttp retries failed connections
     * itself before the repository's own retry loops run.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(ProviderDns)
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(2L, TimeUnit.MINUTES)
        .callTimeout(5L, TimeUnit.MINUTES)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Emits the full playlist list again each time the underlying query is invalidated, converting
     * every row to a PlaylistEntity.
     */
    fun observePlaylists(): Flow<List<PlaylistEntity>> {
        return database.dorbeZaDatabaseQueries.observePlaylists()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toPlaylistEntity() } }
    }

    /**
     * Lists every channel of one content type in a playlist. observeVisibleChannels also uses this
     * as its final fallback when no filter case applies.
     */
    fun observeChannels(playlistId: Long, contentType: ChannelContentType): Flow<List<ChannelFavouriteRow>> {
        return database.dorbeZaDatabaseQueries.observeChannels(playlistId, contentType)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toChannelFavouriteRow() } }
    }

    /**
     * Emits null while no row exists for the id, for example after the channel's playlist has been
     * deleted.
     */
    fun observeChannelById(channelId: Long): Flow<ChannelFavouriteRow?> {
        return database.dorbeZaDatabaseQueries.observeChannelById(channelId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.toChannelFavouriteRow() }
    }


    /**
     * Picks exactly one query for the current filter state and then applies in-memory
     * post-filters. The function suspends because it reads the section's group names once before
     * building the flow. Example: LIVE, selectedGroup "All", playlist groups {"News","Kids"},
     * empty query, and the section holds only "news". The first four cases fail,
     * availableSelectedGroups becomes ["news"], and observeChannelsForGroups runs.
     */
    suspend fun observeVisibleChannels(
        playlistId: Long,
        contentType: ChannelContentType,
        selectedGroup: String,
        selectedPlaylistGroups: Set<String>,
        query: String,
        sportOnly: Boolean
    ): Flow<List<ChannelFavouriteRow>> {
        // Surrounding spaces are removed. An empty needle turns off both search cases below.
        val needle = query.trim()
        // Movies and series share the VOD paths: a capped search query, a capped default page, and
        // the English filters applied afterwards.
        val isVod = contentType == ChannelContentType.MOVIE || contentType == ChannelContentType.SERIES
        // Movie and series sections always use every playlist group.
        val effectiveSelectedPlaylistGroups = if (isVod) {
            setOf(allGroupsFilter)
        } else {
            selectedPlaylistGroups
        }
        // While the sentinel is in the set, the multi-group case is skipped even if specific group
        // names are also selected.
        val includeAllPlaylistGroups = effectiveSelectedPlaylistGroups.contains(allGroupsFilter)
        // Names are trimmed, blank entries and the sentinel are removed, and duplicates are
        // dropped. For example [" News ", "News", "", sentinel] becomes ["News"].
        val normalizedSelectedGroups = effectiveSelectedPlaylistGroups
            .map { it.trim() }
            .filter { it.isNotBlank() && it != allGroupsFilter }
            .distinct()
        val selectedGroupNeedles = normalizedSelectedGroups
            .map { it.lowercase(Locale.ROOT) }
        // This is a one-time snapshot taken when the function is called. Group names added later
        // are not seen by the returned flow. Null values in the COALESCE column are skipped, and
        // the rest are lowercased so they compare against the lowercased selections.
        val sectionGroupNeedles = withContext(Dispatchers.IO) {
            database.dorbeZaDatabaseQueries
                .observeGroups(playlistId, contentType)
                .executeAsList()
                .mapNotNull { it.COALESCE?.lowercase(Locale.ROOT) }
                .toSet()
        }
        // Selected groups that do not exist in this section are discarded. If none are left, the
        // multi-group case is skipped and the later cases decide.
        val availableSelectedGroups = selectedGroupNeedles.filter { it in sectionGroupNeedles }
        // The order of the cases sets precedence. Favourites beat search, search beats a single
        // named group, a single group beats the multi-group selection, and the VOD default page
        // comes before the plain listing.
        var rows = when {
            // "Favourites" is matched case-insensitively, and the search needle is still passed to
            // the favourites query.
            selectedGroup.equals("Favourites", ignoreCase = true) -> database.dorbeZaDatabaseQueries
                .observeFavouriteChannels(playlistId, contentType, needle)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .mapChannelRows()
            needle.isNotEmpty() && isVod -> {
                // The VOD search plan supplies a normalised needle, an optional country alias and
                // an optional language tag. The same plan is handed to the row mapper so results
                // are shaped by the same interpretation of the query.
                val searchPlan = vodSearchPlan(needle, contentType)
                database.dorbeZaDatabaseQueries
                    .observeVodSearchPage(
                        playlistId = playlistId,
                        type = contentType,
                        normalizedNeedle = searchPlan.databaseNeedle,
                        countryAlias = searchPlan.databaseCountryAlias,
                        languageTag = searchPlan.databaseLanguageTag,
                        limit = VOD_PAGE_LIMIT
                    )
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .mapChannelRowsForSearch(searchPlan)
            }
            // Non-VOD search has no practical row cap because Long.MAX_VALUE is passed as the
            // limit.
            needle.isNotEmpty() -> database.dorbeZaDatabaseQueries
                .observeChannelsPage(playlistId, contentType, needle, Long.MAX_VALUE)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .mapChannelRows()
            // Any value other than "All", compared case-insensitively, is treated as one group
            // name. The needle is always empty here because non-empty searches were handled above.
            !selectedGroup.equals("All", ignoreCase = true) -> database.dorbeZaDatabaseQueries
                .observeChannelsForGroup(playlistId, contentType, selectedGroup, needle)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .mapChannelRows()
            // The lowercased group names are passed. Only groups confirmed present in this section
            // reach the query.
            !includeAllPlaylistGroups && availableSelectedGroups.isNotEmpty() -> {
                database.dorbeZaDatabaseQueries
                    .observeChannelsForGroups(playlistId, contentType, availableSelectedGroups, needle)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .mapChannelRows()
            }
            // By this point the needle is empty and selectedGroup is "All", so this is the
            // unfiltered VOD listing, capped at VOD_PAGE_LIMIT (2500) rows.
            isVod && selectedGroup.equals("All", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries
                    .observeVodEnglishPage(
                        playlistId = playlistId,
                        type = contentType,
                        normalizedText = needle,
                        limit = VOD_PAGE_LIMIT
                    )
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .mapChannelRows()
            }
            else -> observeChannels(playlistId, contentType)
        }
        // Post-filters run on every emission. sportOnly replaces the English filters instead of
        // adding to them. On capped VOD pages the filter runs after the 2500-row limit, so fewer
        // rows than the cap can be returned.
        if (sportOnly) {
            rows = rows.map { it.filter { row -> isSportChannel(row) } }
        } else if (contentType == ChannelContentType.MOVIE) {
            rows = rows.map { it.filter { row -> isFullyEnglishMovie(row, needle) } }
        } else if (contentType == ChannelContentType.SERIES) {
            rows = rows.map { it.filter { row -> isFullyEnglishSeries(row, needle) } }
        }
        return rows
    }

    /**
     * Returns only the first few rows of a content type, 12 by default, for preview strips.
     */
    fun observeContentPreview(
        playlistId: Long,
        contentType: ChannelContentType,
        limit: Int = 12
    ): Flow<List<ChannelFavouriteRow>> = database.dorbeZaDatabaseQueries
        .observeContentPreview(playlistId, contentType, limit)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapChannelRows()

    /**
     * Group names for one content type, passed through mapIptvGroups before they are emitted.
     */
    fun observeGroups(playlistId: Long, contentType: ChannelContentType): Flow<List<String>> = database
        .dorbeZaDatabaseQueries
        .observeGroups(playlistId, contentType)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapIptvGroups()

    /**
     * This overload counts groups across every content type in the playlist. The overload below
     * restricts the count to one type.
     */
    fun observeGroupCounts(playlistId: Long): Flow<List<GroupCountRow>> = database
        .dorbeZaDatabaseQueries
        .observeGroupCounts(playlistId)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapIptvGroupCounts()

    fun observeGroupCounts(
        playlistId: Long,
        contentType: ChannelContentType
    ): Flow<List<GroupCountRow>> = database
        .dorbeZaDatabaseQueries
        .observeGroupCountsForContentType(playlistId, contentType)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapIptvGroupCounts()

    // Most recently opened streams, limited to 20 entries.
    fun observeRecent(): Flow<List<RecentStreamEntity>> =
        database.dorbeZaDatabaseQueries
            .observeRecent(20L)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows ->
                rows.map {
                    // recordRecent trims the table to 50 rows, so this view shows the newest 20 of
                    // those at most.
                    RecentStreamEntity(
                        playlistStreamId = it.playlistStreamId,
                        lastOpenedAt = it.lastOpenedAt,
                        position = it.position,
                        completed = it.completed,
                        resumePrompted = it.resumePrompted,
                    )
                }
            }

    /**
     * The cutoff time is read once, when the flow is built. Later re-emissions still compare
     * against that moment rather than the current time. A programme is matched to the channel by
     * tvgId, tvgName or the display name.
     */
    fun observeProgrammes(channel: ChannelFavouriteRow): Flow<List<EpgProgrammeEntity>> =
        database.dorbeZaDatabaseQueries
            .observeProgrammes(
                playlistId = channel.playlistId,
                cutoff = System.currentTimeMillis(),
                tvgId = channel.tvgId,
                tvgName = channel.tvgName,
                channelName = channel.name,
            ).asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows ->
                rows.map {
                    EpgProgrammeEntity(
                        id = it.id,
                        playlistId = it.playlistId,
                        channelId = it.channelId,
                        channelName = it.channelName,
                        title = it.title,
                        subtitle = it.subtitle,
                        description = it.description,
                        startMillis = it.startMillis,
                        stopMillis = it.stopMillis,
                    )
                }
            }

    /**
     * Returns programmes overlapping an explicit time range for one channel. The mapper lambda
     * builds each EpgProgrammeEntity directly from the query columns, so no intermediate row type
     * is created.
     */
    fun observeProgrammesWindow(
        channel: ChannelFavouriteRow,
        windowStartMillis: Long,
        windowStopMillis: Long,
    ): Flow<List<EpgProgrammeEntity>> =
        database.dorbeZaDatabaseQueries
            .observeProgrammesWindow(
                playlistId = channel.playlistId,
                windowStart = windowStartMillis,
                windowEnd = windowStopMillis,
                tvgId = channel.tvgId,
                tvgName = channel.tvgName,
                channelName = channel.name,
                mapper = { id: Long, playlistId: Long, channelId: String, channelName: String, title: String,
                           subtitle: String, description: String, startMillis: Long, stopMillis: Long ->
                    EpgProgrammeEntity(
                        id = id,
                        playlistId = playlistId,
                        channelId = channelId,
                        channelName = channelName,
                        title = title,
                        subtitle = subtitle,
                        description = description,
                        startMillis = startMillis,
                        stopMillis = stopMillis,
                    )
                },
            ).asFlow()
            .mapToList(Dispatchers.IO)

    /**
     * One-time read on the IO dispatcher. Returns null when no playlist has that id.
     */
    suspend fun getPlaylist(playlistId: Long): PlaylistEntity? =
        withContext(Dispatchers.IO) {
            database.dorbeZaDatabaseQueries
                .getPlaylist(playlistId)
                .executeAsOneOrNull()
                ?.let {
                    PlaylistEntity(
                        id = it.id,
                        name = it.name,
                        source = it.source,
                        sourceType = it.sourceType,
                        epgUrl = it.epgUrl,
                        pin = it.pin,
                        expiresAt = it.expiresAt,
                        createdAt = it.createdAt,
                    )
                }
        }

    // Tries the Xtream API import first when the URL calls for it; otherwise (or when the API
    // returns no streams) downloads the playlist with retries and saves it.
    suspend fun addPlaylistFromUrl(name: String, url: String, epgUrl: String?, pin: String?, sourceOverride: String?): Long = withContext(Dispatchers.IO) {
        val cleanUrl = requireUrl(url)
        // A non-blank sourceOverride is stored as the playlist source instead of the download URL.
        // Portal syncs pass "portal:<mac>" here so later lookups find the row by that identity.
        val storedSource = sourceOverride?.trim().orEmpty().ifBlank { cleanUrl }
        if (shouldUseXtreamApiImport(cleanUrl)) {
            // An explicit EPG URL wins. Otherwise an xmltv.php URL is derived from the credentials
            // in the source, or the value is null when there are none.
            val xmltv = epgUrl?.trim().orEmpty().ifBlank { xtreamXmltvUrl(cleanUrl) }
            val (expiresAt, importedChannels) = coroutineScope { fetchXtreamPlaylist(cleanUrl) }
            // Order matters here. M3U recovery first fills movie or series sections the API left
            // empty, and only then does the live-based fallback add entries for any type still
            // missing.
            val xtreamChannels = augmentEmptyXtreamSectionsFromLive(
                recoverMissingXtreamSectionsFromM3u(cleanUrl, importedChannels)
            )
            // An empty combined list does not fail. Control falls through to the raw download
            // below, using the same URL.
            if (xtreamChannels.isNotEmpty()) {
                val tagged = applyM3uGroupHints(cleanUrl, xtreamChannels)
                println("Imported ${tagged.size} Xtream streams via API")
                return@withContext saveChannelsPlaylist(
                    name.ifBlank { "Xtream playlist" },
                    storedSource,
                    PlaylistSourceType.URL,
                    tagged,
                    xmltv,
                    pin,
                    expiresAt
                )
            }
            println("Xtream API returned no streams, falling back to raw M3U: ${redactSensitiveText(cleanUrl)}")
        }
        var lastError: IOException? = null
        // Up to three attempts; only connection resets and unexpected stream ends are retried.
        val streamed = (0..2).firstNotNullOfOrNull { attempt ->
            try {
                client.newCall(playlistRequest(cleanUrl)).execute().use { response ->
                    val contentType = response.header("Content-Type").orEmpty()
                    // With no body, the result carries no id and sawContent false. The caller then
                    // reports "returned no content" with this HTTP status.
                    val body = response.body ?: return@use StreamedSaveResult(null, false, response.code)
                    // An HLS URL is not parsed as a channel list. The URL itself becomes a single
                    // LIVE channel in the "Direct" group.
                    if (isHlsPlaylistUrl(cleanUrl, contentType)) {
                        // The fallback name is the last path segment without its query. A URL
                        // ending in index.m3u8?token=1 gives "index.m3u8", and an empty segment
                        // gives "HLS stream".
                        val hlsName = name.ifBlank { cleanUrl.substringAfterLast('/').substringBefore('?').ifBlank { "HLS stream" } }
                        val hlsChannel = ChannelEntity(
                            playlistId = 0,
                            name = hlsName,
                            streamUrl = cleanUrl,
                            group = "Direct",
                            contentType = ChannelContentType.LIVE,
                            sortOrder = 0L
                        )
                        val xmltv = epgUrl?.trim().orEmpty().ifBlank { xtreamXmltvUrl(cleanUrl) }
                        return@use StreamedSaveResult(
                            saveChannelsPlaylist(
                                name.ifBlank { hlsChannel.name },
                                storedSource,
                                PlaylistSourceType.URL,
                                listOf(hlsChannel),
                                xmltv,
                                pin
                            ),
                            true,
                            response.code
                        )
                    }
                    val xmltv = epgUrl?.trim().orEmpty().ifBlank { xtreamXmltvUrl(cleanUrl) }
                    // Lines are handed to the saver lazily while the body is read, inside its
                    // transaction, so the playlist is never built up as one string.
                    body.byteStream().bufferedReader().use { reader ->
                        return@use saveParsedPlaylistFromLines(
                            name,
                            storedSource,
                            PlaylistSourceType.URL,
                            reader.lineSequence(),
                            response.code,
                            xmltv,
                            pin
                        )
                    }
                }
            } catch (e: IOException) {
                lastError = e
                if (attempt == 2 || !e.isResetOrUnexpectedEnd()) throw e
                Thread.sleep(500L * (attempt + 1))
                null
            }
        } ?: throw (lastError ?: IOException("Playlist download failed"))
        // After a successful save, the expiry is looked up from the URL's query or from player_api
        // and written to the new row when found.
        val playlistId = streamed.playlistId
        if (playlistId != null) {
            updatePlaylistExpirationIfAvailable(playlistId, cleanUrl)
            return@withContext playlistId
        }
        // Two failures are told apart here. If the parser saw no content the call throws
        // IllegalStateException; content without any playable stream throws via error().
        if (!streamed.sawContent) {
            throw IllegalStateException("Playlist download returned no content (HTTP ${streamed.httpStatus})")
        }
        error("No playable streams found in this playlist. HTTP ${streamed.httpStatus}.")
    }

    /**
     * Builds a get.php M3U URL from the host and credentials. Because that URL carries both
     * username and password, addPlaylistFromUrl tries the Xtream API import first. A blank name
     * becomes "Xtream playlist".
     */
    suspend fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null
    ): Long = addPlaylistFromUrl(
        name.ifBlank { "Xtream playlist" },
        xtreamPlaylistUrl(hostUrl, username, password),
        epgUrl,
        null,
        null
    )

    /**
     * Reload works in two steps. A fresh copy is imported as a new playlist, then its contents are
     * moved onto the original id in one transaction. The original name, source, EPG URL, PIN and
     * stored expiry are kept. If the import throws, the original playlist is left as it was.
     */
    suspend fun reloadPlaylistFromUrl(playlistId: Long): Long = withContext(Dispatchers.IO) {
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
            ?: error("Playlist not found")
        // Only URL playlists qualify. Portal-managed sources, stored as "portal:…", are excluded
        // because their content comes through syncPortalPlaylist.
        check(
            playlist.sourceType == PlaylistSourceType.URL &&
                !playlist.source.startsWith("portal:", ignoreCase = true)
        ) { "Reload Playlist is only available for playlists loaded via URL." }
        val replacementId = addPlaylistFromUrl(
            name = playlist.name,
            url = playlist.source,
            epgUrl = playlist.epgUrl,
            pin = playlist.pin,
            sourceOverride = null,
        )
        replacePlaylistContentsFromTemporary(
            targetPlaylistId = playlistId,
            temporaryPlaylistId = replacementId,
            name = playlist.name,
            source = playlist.source,
            sourceType = PlaylistSourceType.URL,
            epgUrl = playlist.epgUrl,
            pin = playlist.pin,
            expiresAt = playlist.expiresAt,
        )
        playlistId
    }

    /**
     * Returns true only when every matching playlist reloaded without throwing. If there are no
     * matching playlists, it returns true.
     */
    suspend fun refreshXtreamPlaylistsForCatalogRecovery(): Boolean = withContext(Dispatchers.IO) {
        var allSucceeded = true
        database.dorbeZaDatabaseQueries.observePlaylists()
            .executeAsList()
            .filter {
                // Only URL playlists that are not portal-managed and carry both Xtream credentials
                // in the source query are reloaded.
                it.sourceType == PlaylistSourceType.URL &&
                    !it.source.startsWith("portal:", ignoreCase = true) &&
                    hasXtreamCredentials(it.source)
            }
            .forEach { playlist ->
                // A failing playlist is logged and the remaining ones are still reloaded.
                runCatching { reloadPlaylistFromUrl(playlist.id) }
                    .onFailure {
                        allSucceeded = false
                        println("Xtream upgrade recovery failed: ${redactSensitiveText(it.message ?: "")}")
                    }
            }
        allSucceeded
    }

    /**
     * The whole file content is parsed in memory, and all inserts happen in one transaction, so a
     * failure leaves no partial playlist. The name falls back to the last segment of the URI after
     * either slash kind: "C:\lists\tv.m3u" gives "tv.m3u", and an empty segment gives "Playlist".
     */
    suspend fun addPlaylistFromFile(name: String, uri: String, content: String, epgUrl: String? = null): Long =
        withContext(Dispatchers.IO) {
            val parsed = parser.parse(null, null, content)
            val now = System.currentTimeMillis()
            database.transactionWithResult {
                val queries = database.dorbeZaDatabaseQueries
                queries.insertPlaylist(
                    name = name.ifBlank { uri.substringAfterLast('/').substringAfterLast('\\').ifBlank { "Playlist" } },
                    source = uri,
                    sourceType = PlaylistSourceType.FILE,
                    epgUrl = epgUrl,
                    pin = null,
                    expiresAt = null,
                    updatedAt = now
                )
                // The row id is read inside the same transaction, so it refers to the
                // insertPlaylist call just above.
                val playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
                parsed.groups.forEach { queries.insertGroup(playlistId, it.title, it.type, it.rawHeaderAttributes) }
                // A null source position is stored as 0. The identity key is built from the
                // content type, the content id and the stream URL.
                parsed.channels.forEach { c ->
                    queries.insertChannel(
                        playlistId,
                        newChannelUid(),
                        channelIdentityKey(c.contentType, c.contentId, c.streamUrl),
                        c.name,
                        c.streamUrl,
                        c.logoUrl,
                        c.category,
                        c.epgChannelId,
                        c.userAgent,
                        c.contentType,
                        c.sourcePosition ?: 0L
                    )
                }
                parsed.epgProgrammes.forEach { queries.insertEpgProgramme(playlistId, it.channelId, it.startEpochSeconds, it.endEpochSeconds, it.title, it.description) }
                // Stores the totals for channels, live, movies, series and guide programmes on the
                // playlist row, together with the import time.
                queries.touchPlaylistStats(playlistId, parsed.channels.size.toLong(), parsed.liveChannelCount.toLong(), parsed.vodMovieCount.toLong(), parsed.seriesCount.toLong(), parsed.epgProgrammes.size.toLong(), now)
                playlistId
            }
        }

    /**
     * Creates a playlist holding exactly one LIVE channel in the "Direct" group. The channel's
     * identity key uses a null content id and the cleaned URL. A blank name becomes "Direct
     * stream" for both rows.
     */
    suspend fun addDirectStream(name: String, url: String): Long = withContext(Dispatchers.IO) {
        val cleanUrl = requireUrl(url)
        database.transactionWithResult {
            val queries = database.dorbeZaDatabaseQueries
            queries.insertPlaylist(name.ifBlank { "Direct stream" }, cleanUrl, PlaylistSourceType.DIRECT, null, null, null, System.currentTimeMillis())
            val playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
            database.dorbeZaDatabaseQueries.insertChannel(
                playlistId,
                newChannelUid(),
                channelIdentityKey(ChannelContentType.LIVE, null, cleanUrl),
                name.ifBlank { "Direct stream" },
                cleanUrl,
                null,
                "Direct",
                null,
                null,
                ChannelContentType.LIVE,
                0L
            )
            playlistId
        }
    }

    /**
     * Runs the move from the temporary playlist into the target inside one transaction, so the
     * target is either fully replaced or left unchanged.
     */
    internal fun replacePlaylistContentsFromTemporary(
        targetPlaylistId: Long,
        temporaryPlaylistId: Long,
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        pin: String?,
        expiresAt: Long?
    ) = database.transaction {
        replacePlaylistContentsTransaction(
            realPlaylistId = targetPlaylistId,
            temporaryPlaylistId = temporaryPlaylistId,
            name = name,
            sourceIdentity = source,
            sourceType = sourceType,
            epgUrl = epgUrl,
            pin = pin,
            existingExpiresAt = expiresAt
        )
    }

    /**
     * There are four kinds of result. Null means the portal gave nothing, or there was nothing to
     * sync, or the inline M3U had no channels. -1 means the playlist was deleted at the portal's
     * request. Any other value is the id of the synced playlist. The assignment is acknowledged
     * only for a positive id.
     */
    suspend fun syncPortalPlaylist(macAddress: String): Long? = withContext(Dispatchers.IO) {
        val portal = portalClient.checkIn(macAddress) ?: return@withContext null
        val macIdentity = "portal:$macAddress"
        if (portal.deletePlaylist) {
            // The portal's listed sources plus the device's own identity are trimmed, blank
            // entries are dropped and duplicates removed before deletion.
            val sources = (portal.deleteSources + macIdentity)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            deletePlaylistsBySources(sources)
            println("DorbeZa Portal deleted local playlist for $macAddress sources=${sources.size}")
            // -1 marks a playlist removed at the portal's request
            return@withContext -1L
        }

        val syncedPlaylistId = when {
            portal.playlistUrl != null -> {
                // An existing playlist is matched either by the portal identity or by the raw
                // playlist URL, whichever finds a row first.
                val sources = listOf(macIdentity, portal.playlistUrl)
                val existingPlaylistId = database.dorbeZaDatabaseQueries
                    .getFirstPlaylistBySources(sources)
                    .executeAsOneOrNull()
                    ?.id
                // With sourceOverride set, the new import is saved under the portal identity
                // rather than the download URL.
                val tempPlaylistId = addPlaylistFromUrl(
                    name = portal.name,
                    url = portal.playlistUrl,
                    epgUrl = portal.epgUrl,
                    pin = portal.pin,
                    sourceOverride = macIdentity
                )
                // When an earlier playlist exists, the fresh import is folded into it so its id
                // stays stable. The expiry comes from the freshly imported row, which
                // addPlaylistFromUrl may have filled from the provider.
                if (existingPlaylistId != null && existingPlaylistId != tempPlaylistId) {
                    val fetchedExpiry = database.dorbeZaDatabaseQueries.getPlaylist(tempPlaylistId).executeAsOneOrNull()?.expiresAt
                    replacePlaylistContentsFromTemporary(
                        targetPlaylistId = existingPlaylistId,
                        temporaryPlaylistId = tempPlaylistId,
                        name = portal.name,
                        source = macIdentity,
                        sourceType = PlaylistSourceType.URL,
                        epgUrl = portal.epgUrl,
                        pin = portal.pin,
                        expiresAt = fetchedExpiry
                    )
                    existingPlaylistId
                } else {
                    tempPlaylistId
                }
            }
            // Content pushed inline by the portal is parsed line by line and saved without any
            // download. No expiry is available on this path.
            portal.m3uContent != null -> {
                val existingPlaylistId = database.dorbeZaDatabaseQueries
                    .getFirstPlaylistBySources(listOf(macIdentity))
                    .executeAsOneOrNull()
                    ?.id
                val result = saveParsedPlaylistFromLines(
                    name = portal.name,
                    source = macIdentity,
                    sourceType = PlaylistSourceType.URL,
                    lines = portal.m3uContent.lineSequence(),
                    epgUrl = portal.epgUrl,
                    pin = portal.pin
                )
                // A null id means the content produced no channels. The function then returns
                // null, skipping the acknowledgement.
                val tempPlaylistId = result.playlistId ?: return@withContext null
                if (existingPlaylistId != null && existingPlaylistId != tempPlaylistId) {
                    replacePlaylistContentsFromTemporary(
                        targetPlaylistId = existingPlaylistId,
                        temporaryPlaylistId = tempPlaylistId,
                        name = portal.name,
                        source = macIdentity,
                        sourceType = PlaylistSourceType.URL,
                        epgUrl = portal.epgUrl,
                        pin = portal.pin,
                        expiresAt = null
                    )
                    existingPlaylistId
                } else {
                    tempPlaylistId
                }
            }
            else -> null
        }

        // The acknowledgement needs a positive playlist id and both assignment fields. A null
        // result is never acknowledged, and the deletion path returns before reaching this point.
        if (syncedPlaylistId != null && syncedPlaylistId > 0L && portal.assignmentId != null && portal.acknowledgementToken != null) {
            portalClient.acknowledgeAssignment(
                macAddress = macAddress,
                assignmentId = portal.assignmentId,
                acknowledgementToken = portal.acknowledgementToken
            )
        }
        syncedPlaylistId
    }

    /**
     * Forwards the device's status to the portal client on the IO dispatcher.
     */
    suspend fun heartbeatPortal(
        macAddress: String,
        identityKey: String?,
        appVersion: String,
        trialStartedAt: String,
        trialDaysRemaining: Int
    ) = withContext(Dispatchers.IO) {
        portalClient.heartbeat(
            macAddress = macAddress,
            identityKey = identityKey,
            appVersion = appVersion,
            trialStartedAt = trialStartedAt,
            trialDaysRemaining = trialDaysRemaining
        )
    }

    /**
     * This overload reports its state through closures. The transaction helper reads and updates
     * playlistId and totalChannels through lambdas, so the values it reached are known even if it
     * throws. A save that inserts no channels deletes the new row and returns a null id. Example:
     * an HTML error page yields no channel lines, so addPlaylistFromUrl receives a null id and
     * reports whether any content was seen.
     */
    private suspend fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        lines: Sequence<String>,
        httpStatus: Int? = null,
        epgUrl: String? = null,
        pin: String? = null,
        existingExpiresAt: Long? = null
    ): StreamedSaveResult {
        var playlistId = 0L
        // A new line parser is used for each save. Its sawContent flag is copied into the result
        // whether or not any channel was stored.
        val parser = M3uParser.LineParser()
        var totalChannels = 0
        try {
            database.transaction {
                saveParsedPlaylistFromLinesTransaction(
                    name = name,
                    source = source,
                    sourceType = sourceType,
                    epgUrl = epgUrl,
                    pin = pin,
                    existingExpiresAt = existingExpiresAt,
                    playlistId = { playlistId },
                    lines = lines,
                    parser = parser,
                    totalChannels = { totalChannels },
                    setPlaylistId = { playlistId = it },
                    setTotalChannels = { totalChannels += it }
                )
            }
        } catch (error: Throwable) {
            // Cleanup uses whatever id the helper had reported before failing, and then the
            // original error is rethrown unchanged.
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
            throw error
        }

        // The playlistId > 0 guard means a playlist row was created. With zero channels it is
        // removed again, so empty imports leave nothing behind.
        if (totalChannels == 0 && playlistId > 0L) {
            database.dorbeZaDatabaseQueries.deletePlaylist(playlistId)
            return StreamedSaveResult(playlistId = null, sawContent = parser.sawContent, httpStatus = httpStatus ?: 0)
        }

        return StreamedSaveResult(playlistId = playlistId, sawContent = parser.sawContent, httpStatus = httpStatus ?: 0)
    }

    /**
     * Throws when the list is empty, so callers never store a playlist without channels. At 10,000
     * rows or more the bulk index build flag is set and a start line is logged. The transaction
     * helper returns the new id.
     */
    internal suspend fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        channels: List<ChannelEntity>,
        epgUrl: String? = null,
        pin: String? = null,
        expiresAt: Long? = null
    ): Long? {
        if (channels.isEmpty()) error("No playable streams found in this playlist")
        val useBulkIndexBuild = channels.size >= 10000
        val start = System.currentTimeMillis()
        if (useBulkIndexBuild) println("DorbeZaDb: bulk import start rows=${channels.size}")
        return database.transactionWithResult {
            saveChannelsPlaylistTransaction(
                channels = channels,
                source = source,
                sourceType = sourceType,
                name = name,
                epgUrl = epgUrl,
                pin = pin,
                existingExpiresAt = expiresAt,
                start = start,
                useBulkIndexBuild = useBulkIndexBuild
            )
        }
    }

    /**
     * Inserts 80 rows per INSERT statement. For example, 170 channels become statements of 80, 80
     * and 10 rows, the last with 110 bound parameters. active is written as the literal 1 and
     * missingSince as NULL, so neither is bound. One uid prefix is shared by the whole import, and
     * the binder receives it with the batch index.
     */
    private fun insertChannelsInBatches(
        driver: SqlDriver,
        playlistId: Long,
        channels: List<ChannelEntity>
    ) {
        val importUidPrefix = newChannelUid()
        channels.chunked(80).forEachIndexed { batchIndex, batch ->
            val placeholders = List(batch.size) { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)" }.joinToString(",")
            val sql = """
                INSERT INTO channels(
                    playlistId, channelUid, identityKey, name, streamUrl, logoUrl, groupTitle,
                    tvgId, tvgName, contentType, sourceOrder, active, missingSince
                ) VALUES $placeholders
            """.trimIndent()
            // 11 bound parameters per inserted row
            driver.execute(
                identifier = null,
                sql = sql,
                parameters = batch.size * 11
            ) { insertChannelsInBatchesBinder(batch, batchIndex, playlistId, importUidPrefix) }
        }
    }

    /**
     * The guide URL is chosen in this order: the saved EPG URL, then an xmltv.php URL derived from
     * Xtream credentials in the source, then an error. New programmes go to a staging table first.
     * The live guide changes only in the final swap, so a failed download or parse leaves the old
     * guide in place.
     */
    suspend fun reloadEpg(playlistId: Long, userAgent: String = "IPTVSmartersPro") =
        withContext(Dispatchers.IO) {
            val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
                ?: error("Playlist not found")
            val xmltvUrl = playlist.epgUrl?.trim()?.takeIf { it.isNotBlank() }
                ?: xtreamXmltvUrl(playlist.source)
                ?: error("No EPG URL saved for this playlist. Re-add it with an EPG URL.")
            // Staging starts empty, so rows left by an interrupted earlier run cannot be promoted
            // together with this download.
            database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
            var stagedCount = 0
            try {
                // Each batch from the parser is committed in its own transaction, and stagedCount
                // accumulates across batches.
                fetchAndParseEpg(xmltvUrl, playlistId, userAgent) { programmes ->
                    database.transaction {
                        programmes.forEach { epg ->
                            database.dorbeZaDatabaseQueries.insertStagedEpgProgramme(
                                playlistId = epg.playlistId,
                                channelId = epg.channelId,
                                channelName = epg.channelName,
                                title = epg.title,
                                subtitle = epg.subtitle,
                                description = epg.description,
                                startTime = epg.startMillis,
                                stopTime = epg.stopMillis,
                            )
                        }
                    }
                    stagedCount += programmes.size
                }
                // The exception thrown here is caught below like any other failure: staging is
                // cleared and the current guide is kept.
                if (stagedCount == 0) {
                    error("EPG loaded but contained no programmes. Check the URL is a valid XMLTV feed.")
                }
                // Atomically swap: delete old, promote staged, clear staging
                database.transaction {
                    database.dorbeZaDatabaseQueries.deleteEpgProgrammes(playlistId)
                    database.dorbeZaDatabaseQueries.promoteStagedEpgProgrammes(playlistId)
                    database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                }
            } catch (e: Exception) {
                // Keep existing data; just clean up staging
                database.dorbeZaDatabaseQueries.deleteStagedEpgProgrammes(playlistId)
                throw e
            }
        }

    /**
     * Xtream sources with no explicit EPG URL are skipped, so the derived xmltv.php feed is never
     * fetched from here. Any error from reloadEpg is swallowed by runCatching.
     */
    suspend fun prefetchPlaylistEpg(
        playlistId: Long,
        userAgent: String = "IPTVSmartersPro",
    ) {
        withContext(Dispatchers.IO) {
            val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull() ?: return@withContext
            val hasXmltvUrl = !playlist.epgUrl?.trim().isNullOrBlank()
            if (isXtreamSource(playlist.source) && !hasXmltvUrl) {
                return@withContext
            }
            runCatching {
                reloadEpg(playlistId, userAgent)
            }
        }
    }

    /**
     * Returns the number of future programmes for the channel. With 4 or more already stored and
     * no forced refresh, it returns without any network call. Examples: stored 2, fetched 5, so
     * the rows are replaced and 5 returned. Stored 3, fetched 3, not forced, so 3 is returned
     * unchanged. Forced with 6 stored and 2 fetched, the rows are replaced and 2 returned. Forced
     * with 0 fetched returns 6 and deletes nothing.
     */
    suspend fun reloadChannelEpg(
        channel: ChannelFavouriteRow,
        userAgent: String = "IPTVSmartersPro",
        forceRefresh: Boolean = false,
    ): Int = withContext(Dispatchers.IO) {
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(channel.playlistId).executeAsOneOrNull()
            ?: return@withContext 0
        val now = System.currentTimeMillis()
        val existingFutureCount = database.dorbeZaDatabaseQueries
            .countFutureProgrammesForChannel(
                playlistId = channel.playlistId,
                now = now,
                channelId = channel.tvgId,
                channelName = channel.tvgName,
                channelTitle = channel.name,
            )
            .executeAsOne()
            .toInt()
        val freshEnough = !forceRefresh && existingFutureCount >= 4
        if (freshEnough) {
            return@withContext existingFutureCount
        }

        // A null result means no per-channel Xtream endpoint could be built from the playlist
        // source and the stream URL.
        val xtreamEpgUrl = xtreamChannelEpgUrl(playlist.source, channel.streamUrl)
        if (xtreamEpgUrl == null) {
            val sourceUrl = playlist.source.toHttpUrlOrNull()
            val streamUrl = channel.streamUrl.toHttpUrlOrNull()
            // The log records only whether each URL is HTTP and which query keys it has, never
            // their values, so credentials stay out of the output.
            println(
                "DorbeZaEpg: endpoint unavailable " +
                    "sourceIsHttp=${sourceUrl != null} " +
                    "sourceQueryKeys=${sourceUrl?.queryParameterNames} " +
                    "streamIsHttp=${streamUrl != null} " +
                    "streamQueryKeys=${streamUrl?.queryParameterNames}"
            )
            return@withContext existingFutureCount
        }

        // Programmes that have already ended are dropped before the counts are compared.
        val programmes = fetchXtreamEpgListings(xtreamEpgUrl, channel, userAgent)
            .filter { it.stopMillis > now }

        if (programmes.size <= existingFutureCount && (!forceRefresh || programmes.isEmpty())) {
            return@withContext maxOf(existingFutureCount, programmes.size)
        }

        // The delete and the inserts share one transaction, so observers never see the channel
        // with its guide half replaced.
        database.transaction {
            database.dorbeZaDatabaseQueries.deleteEpgProgrammesForChannel(
                playlistId = channel.playlistId,
                channelId = channel.tvgId,
                channelName = channel.tvgName,
                channelTitle = channel.name,
            )
            programmes.forEach { programme ->
                database.dorbeZaDatabaseQueries.insertEpgProgramme(
                    playlistId = programme.playlistId,
                    channelId = programme.channelId,
                    channelName = programme.channelName,
                    title = programme.title,
                    subtitle = programme.subtitle,
                    description = programme.description,
                    startTime = programme.startMillis,
                    stopTime = programme.stopMillis,
                )
            }
        }
        programmes.size
    }

    /**
     * Chooses a strategy from the counts, using DELETE_CHUNK_SIZE (10,000) as the threshold. If
     * the playlist holds all 12,000 of 12,000 rows and a driver is present, the table is dropped
     * and recreated. If it holds 12,000 of 30,000, the indexes are dropped, the rows deleted and
     * the indexes rebuilt. With 500 rows, plain deletes run.
     */
    suspend fun deletePlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        playlistDeletionMutex.withLock {
        val queries = database.dorbeZaDatabaseQueries
        val totalCount = queries.countAllChannels().executeAsOne()
        val playlistCount = queries.countChannelsForPlaylist(playlistId).executeAsOne()
        // Deleting everything requires at least one row, so an empty playlist never triggers
        // whole-table clearing.
        val deletingEverything = playlistCount > 0 && playlistCount == totalCount
        val fastTableReset = deletingEverything && playlistCount >= DELETE_CHUNK_SIZE && sqlDriver != null
        // The table reset rebuilds its own indexes, so dropping and recreating them here is needed
        // only for large partial deletes.
        val useBulkIndexBuild = !fastTableReset && playlistCount >= DELETE_CHUNK_SIZE
        val started = System.currentTimeMillis()
        println("DorbeZaDb: delete start playlist=$playlistId rows=$playlistCount total=$totalCount truncate=$deletingEverything")
        queries.transaction {
            if (useBulkIndexBuild) dropBulkChannelIndexes()
            try {
                if (deletingEverything) {
                    // When this playlist holds every channel, the whole EPG table is cleared
                    // rather than only this playlist's rows.
                    queries.deleteAllEpg()
                    if (fastTableReset) {
                        // Dropping and recreating the table is faster than deleting every row.
                        resetChannelsTable(sqlDriver!!)
                        // The table was replaced through raw driver SQL, so observers of channel
                        // queries are notified explicitly to re-query.
                        queries.notifyChannelsChanged()
                    } else {
                        queries.deleteAllChannels()
                    }
                } else {
                    queries.deleteEpgForPlaylist(playlistId)
                    queries.deleteChannelsForPlaylist(playlistId)
                }
                queries.deletePlaylist(playlistId)
                // Removes favourites whose channel rows no longer exist after the deletes above.
                queries.deleteOrphanFavourites()
            } finally {
                // The indexes are rebuilt in finally, still inside the transaction, so a failed
                // delete does not leave the channels table without them.
                if (useBulkIndexBuild) createBulkChannelIndexes()
            }
        }
        println("DorbeZaDb: delete complete playlist=$playlistId rows=$playlistCount elapsedMs=${System.currentTimeMillis() - started}")
        }
    }

    /**
     * Passes the table-reset routine by reference so the shared deletion logic can use the same
     * drop-and-recreate path.
     */
    internal suspend fun deletePlaylistsBySources(sources: List<String>) = withContext(Dispatchers.IO) {
            deletePlaylistsBySourcesWork(sources = sources, resetChannelsTable = ::resetChannelsTable)
        }

    /**
     * Drops the channels table and recreates it with raw SQL, then rebuilds the indexes. The
     * column list and the foreign key, which cascades on playlist deletion, must stay in step with
     * the schema the generated queries expect. Otherwise those queries fail after a reset.
     */
    private fun resetChannelsTable(driver: SqlDriver) {
        driver.execute(null, "DROP TABLE channels", 0)
        driver.execute(
            null,
            """
            CREATE TABLE channels (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                playlistId INTEGER NOT NULL,
                name TEXT NOT NULL,
                streamUrl TEXT NOT NULL,
                logoUrl TEXT,
                groupTitle TEXT,
                tvgId TEXT,
                tvgName TEXT,
                contentType TEXT NOT NULL,
                sourceOrder INTEGER NOT NULL DEFAULT 0,
                channelUid TEXT NOT NULL,
                identityKey TEXT NOT NULL,
                active INTEGER NOT NULL DEFAULT 1,
                missingSince INTEGER,
                FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
            )
            """.trimIndent(),
            0,
        )
        createBulkChannelIndexes()
    }

    /**
     * Clears every table holding user content in one transaction, under the deletion mutex.
     * Recording entries and rules go first, then guide rows, channels and playlists. Orphaned
     * favourites are removed last.
     */
    suspend fun deleteAllPlaylists() = withContext(Dispatchers.IO) {
        playlistDeletionMutex.withLock {
        val queries = database.dorbeZaDatabaseQueries
        queries.transaction {
            queries.deleteAllRecordingEntries()
            queries.deleteAllRecordingRules()
            queries.deleteAllEpg()
            queries.deleteAllChannels()
            queries.deleteAllPlaylists()
            queries.deleteOrphanFavourites()
        }
        }
    }

    /**
     * Drops both the original and the rebuilt index names, so whichever set currently exists is
     * removed before a bulk operation.
     */
    private fun dropBulkChannelIndexes() {
        val queries = database.dorbeZaDatabaseQueries
        queries.dropChannelIndexPlaylistUid()
        queries.dropChannelIndexPlaylistIdentity()
        queries.dropChannelIndexPlaylistStream()
        queries.dropChannelIndexPlaylistTvg()
        queries.dropChannelIndexPlaylistNameGroup()
        queries.dropChannelIndexActiveContentOrder()
        queries.dropRebuiltChannelIndexPlaylistUid()
        queries.dropRebuiltChannelIndexPlaylistIdentity()
        queries.dropRebuiltChannelIndexPlaylistStream()
        queries.dropRebuiltChannelIndexPlaylistTvg()
        queries.dropRebuiltChannelIndexPlaylistNameGroup()
        queries.dropRebuiltChannelIndexActiveContentOrder()
    }

    /**
     * Recreates the six channel indexes, each passed by name together with the query that builds
     * it.
     */
    private fun createBulkChannelIndexes() {
        val queries = database.dorbeZaDatabaseQueries
        createBulkChannelIndexesBuild("playlist_uid", queries::playlistUidIndex)
        createBulkChannelIndexesBuild("playlist_identity", queries::playlistIdentityIndex)
        createBulkChannelIndexesBuild("playlist_stream", queries::playlistStreamIndex)
        createBulkChannelIndexesBuild("playlist_tvg", queries::playlistTvgIndex)
        createBulkChannelIndexesBuild("playlist_name_group", queries::playlistNameGroupIndex)
        createBulkChannelIndexesBuild("active_content_order", queries::activeContentOrderIndex)
    }

    suspend fun clearRecent(): Unit = withContext(Dispatchers.IO) { database.dorbeZaDatabaseQueries.clearRecent() }

    /**
     * Runs the reclassification queries in a fixed order inside one IO block. Each later repair
     * runs on the buckets left by the earlier ones.
     */
    suspend fun repairContentClassification(): Unit = withContext(Dispatchers.IO) {
            val queries = database.dorbeZaDatabaseQueries
            queries.repairAdultBuckets()
            queries.repairSportBuckets()
            queries.repairMovieBuckets()
            queries.repairMoviesByStreamUrl()
            queries.repairVodafoneFalseMovies()
            queries.repairSeriesBuckets()
            queries.repairSeriesByEpisodeMarker()
            queries.repairSeriesByApiUrl()
    }

    /**
     * Runs the classification repair first and then checks for at least one series row. Only when
     * none exists is the portal playlist synced again, and the check is repeated on the id that
     * comes back. When the sync returns null, the original false result stands.
     */
    suspend fun discoverMissingPortalSeries(playlistId: Long, macAddress: String): Boolean = withContext(Dispatchers.IO) {
        repairContentClassification()
        val hasSeries = database.dorbeZaDatabaseQueries
            .observeContentPreview(playlistId, ChannelContentType.SERIES, 1L).executeAsList().isNotEmpty()
        if (!hasSeries) {
            println("DorbeZaShows: no series in portal playlist; refreshing Xtream series catalogue")
            val refreshedPlaylistId = syncPortalPlaylist(macAddress)
            if (refreshedPlaylistId != null) {
                return@withContext database.dorbeZaDatabaseQueries
                    .observeContentPreview(refreshedPlaylistId, ChannelContentType.SERIES, 1L).executeAsList().isNotEmpty()
            }
        }
        hasSeries
    }

    suspend fun refreshPlaylistExpirations(playlists: List<PlaylistEntity>): Unit = withContext(Dispatchers.IO) {
        refreshPlaylistExpirationsWork(playlists, repository = this@StreamRepository)
    }

    suspend fun refreshPortalPlaylistMetadata(playlistId: Long, macAddress: String): Unit = withContext(Dispatchers.IO) {
        refreshPortalPlaylistMetadataWork(macAddress, repository = this@StreamRepository, playlistId = playlistId)
    }

    /**
     * Both changes run in one transaction. With an active playlist, counterparts in that playlist
     * are added or removed as well, identified by content type, stream URL and name. Added rows
     * share one timestamp.
     */
    suspend fun setFavourite(channel: ChannelFavouriteRow, activePlaylistId: Long?, favourite: Boolean) = withContext(Dispatchers.IO) {
        val queries = database.dorbeZaDatabaseQueries
        queries.transaction {
            if (favourite) {
                val now = System.currentTimeMillis()
                queries.addFavourite(channelId = channel.id, addedAt = now)
                if (activePlaylistId != null) {
                    queries.addEquivalentFavourite(
                        addedAt = now,
                        activePlaylistId = activePlaylistId,
                        contentType = channel.contentType,
                        streamUrl = channel.streamUrl,
                        name = channel.name,
                    )
                }
            } else {
                queries.removeFavourite(channelId = channel.id)
                if (activePlaylistId != null) {
                    queries.removeEquivalentFavourite(
                        activePlaylistId = activePlaylistId,
                        contentType = channel.contentType,
                        streamUrl = channel.streamUrl,
                        name = channel.name,
                    )
                }
            }
        }
    }

    suspend fun reorderFavourites(orderedChannelIds: List<Long>): Unit = withContext(Dispatchers.IO) {
        reorderFavouritesWork(orderedChannelIds, repository = this@StreamRepository)
    }

    /**
     * Runs synchronously on the caller's thread, unlike the suspend functions here. Duplicate URLs
     * collapse into the set.
     */
    fun getAllFavouriteStreamUrls(): Set<String> =
        database.dorbeZaDatabaseQueries.getAllFavouriteStreamUrls().executeAsList().toSet()

    suspend fun restoreFavouritesForPlaylist(playlistId: Long, streamUrls: Set<String>): Unit = withContext(Dispatchers.IO) {
        restoreFavouritesWork(streamUrls, repository = this@StreamRepository, playlistId = playlistId)
    }

    /**
     * A missing count is emitted as 0, and the Long result is narrowed to Int.
     */
    fun observeFavouriteCount(playlistId: Long): Flow<Int> =
        database.dorbeZaDatabaseQueries.observeFavouriteCount(playlistId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it ?: 0L }
            .map { it.toInt() }

    /**
     * Insert and trim share one transaction, so the recent table never holds more than 50 rows
     * once this returns.
     */
    suspend fun recordRecent(channel: ChannelEntity) = withContext(Dispatchers.IO) {
        database.transaction {
            database.dorbeZaDatabaseQueries.insertRecent(
                channelId = channel.id,
                name = channel.name,
                streamUrl = channel.streamUrl,
                logoUrl = channel.logoUrl,
                groupTitle = channel.groupTitle,
                watchedAt = System.currentTimeMillis(),
            )
            database.dorbeZaDatabaseQueries.trimRecent(limit = 50L)
        }
    }

    suspend fun playableVodUrl(channel: ChannelFavouriteRow): String? = withContext(Dispatchers.IO) {
        playableVodUrlWork(channel, repository = this@StreamRepository)
    }

    suspend fun seriesEpisodes(channel: ChannelFavouriteRow): List<SeriesEpisode>? = withContext(Dispatchers.IO) {
        seriesEpisodesWork(channel, repository = this@StreamRepository)
    }

    // Bare host names (optionally with port and path) get an http:// scheme.
    private fun requireUrl(url: String): String {
        val trimmed = url.trim()
        require(trimmed.isNotBlank()) { "Enter a URL or stream address" }
        return if (trimmed.contains("://")) trimmed else if (trimmed.matches(Regex("^[A-Za-z0-9.-]+(?::\\d+)?(?:/.*)?$"))) "http://$trimmed" else trimmed
    }

    /**
     * The fragment is removed before the URL is split. The URL counts as HLS when the path ends in
     * .m3u8, when .m3u8 appears anywhere in the query, or when the Content-Type header names the
     * Apple MPEG-URL type.
     */
    private fun isHlsPlaylistUrl(url: String, contentType: String): Boolean {
        val withoutFragment = url.substringBefore('#')
        val path = withoutFragment.substringBefore('?')
        val query = withoutFragment.substringAfter('?', "")
        return path.endsWith(".m3u8", ignoreCase = true) ||
            query.contains(".m3u8", ignoreCase = true) ||
            contentType.contains("vnd.apple.mpegurl", ignoreCase = true)
    }

    /**
     * Sends the same User-Agent as the other requests and an Accept list covering M3U, HLS and
     * plain text. "Connection: close" keeps each playlist download off any pooled connection.
     */
    private fun playlistRequest(url: String): Request = Request.Builder()
        .url(url)
        .header("User-Agent", "IPTVSmartersPro")
        .header("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,text/plain,*/*")
        .header("Connection", "close")
        .build()

    // Up to three attempts; only connection resets and truncated responses are retried.
    private inline fun <T> executePlaylistRequest(url: String, block: (Response) -> T): T {
        var lastError: IOException? = null
        repeat(3) { attempt ->
            try {
                return client.newCall(playlistRequest(url)).execute().use(block)
            } catch (error: IOException) {
                lastError = error
                val canRetry = attempt < 2 && error.isResetOrUnexpectedEnd()
                if (!canRetry) throw error
                Thread.sleep(500L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("Playlist download failed")
    }

    /**
     * Any SocketException counts as retryable, as does an IOException whose message mentions a
     * connection reset, an unexpected end or a reset stream. The message check is
     * case-insensitive.
     */
    private fun IOException.isResetOrUnexpectedEnd(): Boolean =
        this is SocketException ||
            message.orEmpty().contains("connection reset", ignoreCase = true) ||
            message.orEmpty().contains("unexpected end", ignoreCase = true) ||
            message.orEmpty().contains("stream was reset", ignoreCase = true)

    /**
     * When no expiry can be found, the playlist row is left unchanged.
     */
    private suspend fun updatePlaylistExpirationIfAvailable(playlistId: Long, sourceUrl: String) {
        val expiresAt = fetchPlaylistExpiration(sourceUrl) ?: return
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(expiresAt = expiresAt, id = playlistId)
    }

    /**
     * The credentials are trimmed before they are added, and HttpUrl percent-encodes them in the
     * query. Only the scheme, host and port of the host value survive normalisation.
     */
    private fun xtreamPlaylistUrl(hostUrl: String, username: String, password: String): String {
        val base = normalizedBaseUri(hostUrl)
        require(username.isNotBlank()) { "Enter the Xtream username" }
        require(password.isNotBlank()) { "Enter the Xtream password" }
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
        val cleaned = value.trim().trimEnd('/')
        val withScheme = if (cleaned.contains("://")) cleaned else "http://$cleaned"
        val parsed = withScheme.toHttpUrlOrNull()
        require(parsed != null && parsed.host.isNotBlank()) { "Enter a valid server host or URL" }
        return HttpUrl.Builder()
            .scheme(parsed.scheme)
            .host(parsed.host)
            .port(parsed.port)
            .build()
    }

    private fun hasXtreamCredentials(sourceUrl: String): Boolean {
        val parsed = sourceUrl.toHttpUrlOrNull() ?: return false
        return !parsed.queryParameter("username").isNullOrBlank() &&
            !parsed.queryParameter("password").isNullOrBlank() &&
            parsed.host.isNotBlank()
    }

    /**
     * True exactly when hasXtreamCredentials is true. The extra host check repeats a condition
     * that function has already tested.
     */
    private fun shouldUseXtreamApiImport(sourceUrl: String): Boolean {
        val url = sourceUrl.toHttpUrlOrNull() ?: return false
        return hasXtreamCredentials(sourceUrl) && !url.host.isNullOrBlank()
    }

    // Group hints are currently not applied; channels are returned unchanged.
    private fun applyM3uGroupHints(sourceUrl: String, channels: List<ChannelEntity>): List<ChannelEntity> {
        return channels
    }

    /**
     * Builds a lookup from stream URL, and from normalised channel name, to group, logo, tvg
     * fields and source order. With putIfAbsent the first entry wins for either key. It stops
     * after 300,000 parsed entries; each entry adds up to two keys. A separate client with
     * 90-second timeouts is built from the shared one.
     */
    private fun fetchM3uGroupHints(url: String): Map<String, M3uGroupHint> {
        val hintClient = client.newBuilder()
            .callTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
        val request = playlistRequest(url)
        val parser = M3uParser.LineParser()
        val hints = linkedMapOf<String, M3uGroupHint>()

        hintClient.newCall(request).execute().use { response ->
            val body = response.body ?: return emptyMap()
            body.byteStream().bufferedReader().useLines { lines ->
                var sourceOrder = 0L
                lines.forEach { line ->
                    val parsed = parser.accept(line) ?: return@forEach
                    val hint = M3uGroupHint(
                        parsed.groupTitle,
                        parsed.logoUrl,
                        parsed.tvgId,
                        parsed.tvgName,
                        sourceOrder
                    )
                    hints.putIfAbsent(parsed.streamUrl, hint)
                    hints.putIfAbsent(normalizedHintKey(parsed.name), hint)
                    sourceOrder += 1L
                    // Stop reading once the entry cap is reached.
                    if (sourceOrder >= 300_000L) return@useLines
                }
            }
        }
        return hints
    }

    /**
     * Rebuilds a get.php M3U URL on the bare host and keeps the caller's output format, defaulting
     * to "ts". Returns null without both credentials.
     */
    private fun xtreamM3uUrl(sourceUrl: String): String? {
        val url = sourceUrl.toHttpUrlOrNull() ?: return null
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || url.host.isNullOrBlank()) return null

        val output = url.queryParameter("output")?.takeUnless { it.isBlank() } ?: "ts"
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
     * Categories are fetched first because stream items carry only a category_id, which these maps
     * turn into group titles. A category fetch that fails yields an empty map, so those groups
     * come out null. The three lists are fetched one after another and returned in the order live,
     * movies, series.
     */
    suspend fun fetchXtreamChannels(sourceUrl: String): List<ChannelEntity> {
        val url = sourceUrl.toHttpUrlOrNull() ?: return emptyList()
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || url.host.isNullOrBlank()) return emptyList()

        val baseUri = normalizedBaseUri(sourceUrl)
        val output = url.queryParameter("output")?.takeUnless { it.isBlank() } ?: "ts"
        val liveGroups = fetchXtreamCategoryMap(baseUri, username, password, "get_live_categories", fallbackName = "Live TV")
        val movieGroups = fetchXtreamCategoryMap(baseUri, username, password, "get_vod_categories", fallbackName = "Movies")
        val seriesGroups = fetchXtreamCategoryMap(baseUri, username, password, "get_series_categories", fallbackName = "Series")
        println("Xtream groups fetched live=${liveGroups.size} movies=${movieGroups.size} series=${seriesGroups.size}")

        val startedAt = System.currentTimeMillis()
        val live = fetchXtreamLiveChannels(baseUri, username, password, output, liveGroups)
        val movies = fetchXtreamVodMovies(baseUri, username, password, movieGroups)
        val series = fetchXtreamSeries(baseUri, username, password, seriesGroups)
        println(
            "Xtream catalogue fetched live=${live.size} movies=${movies.size} series=${series.size} " +
                "elapsedMs=${System.currentTimeMillis() - startedAt}"
        )
        return live + movies + series
    }

    /**
     * When the catalogue has no movies or no series, adds entries of the
     * missing types derived from the live streams.
     */
    private fun augmentEmptyXtreamSectionsFromLive(channels: List<ChannelEntity>): List<ChannelEntity> {
        // Does nothing when both movies and series are already present. Otherwise it appends
        // fallback entries only for the types that are missing.
        val needMovies = channels.none { it.contentType == ChannelContentType.MOVIE }
        val needSeries = channels.none { it.contentType == ChannelContentType.SERIES }
        if (!needMovies && !needSeries) return channels

        val recovered = fallbackVodEntriesFromLive(channels, needMovies, needSeries)
        if (recovered.isNotEmpty()) {
            val movieCount = recovered.count { it.contentType == ChannelContentType.MOVIE }
            val seriesCount = recovered.count { it.contentType == ChannelContentType.SERIES }
            println("Recovered provider live-library entries: movies=$movieCount shows=$seriesCount")
        }
        return channels + recovered
    }

    /**
     * Downloads the source M3U playlist and merges in the entries of the types
     * the API catalogue lacks. On failure the API catalogue is returned as is.
     */
    private fun recoverMissingXtreamSectionsFromM3u(
        sourceUrl: String,
        apiChannels: List<ChannelEntity>
    ): List<ChannelEntity> {
        // Collects only the types the API returned nothing for. When both are present, no download
        // happens.
        val missingTypes = buildSet {
            if (apiChannels.none { it.contentType == ChannelContentType.MOVIE }) {
                add(ChannelContentType.MOVIE)
            }
            if (apiChannels.none { it.contentType == ChannelContentType.SERIES }) {
                add(ChannelContentType.SERIES)
            }
        }
        if (missingTypes.isEmpty()) return apiChannels

        val m3uRecovery = runCatching {
            var lastError: IOException? = null
            // Up to three attempts; only connection resets and unexpected ends are retried.
            repeat(3) { attempt ->
                try {
                    // A non-2xx response returns an empty list straight away and is not retried.
                    // Only IOExceptions go through the retry rule below.
                    return@runCatching client.newCall(playlistRequest(sourceUrl)).execute().use { response ->
                        if (!response.isSuccessful) {
                            println("Xtream M3U recovery unavailable (HTTP ${response.code})")
                            return@use emptyList()
                        }
                        val body = response.body ?: return@use emptyList()
                        val parser = M3uParser.LineParser()
                        val recovered = mutableListOf<ChannelEntity>()
                        body.byteStream().bufferedReader().useLines { lines ->
                            lines.forEach { line ->
                                val parsed = parser.accept(line) ?: return@forEach
                                // Each line's type is normalised from the parser's type, group,
                                // name and URL before the check, so entries the M3U labels loosely
                                // still land in the right section.
                                val normalizedType = normalizeContentType(
                                    parsed.contentType,
                                    parsed.groupTitle,
                                    parsed.name,
                                    parsed.streamUrl
                                )
                                if (normalizedType in missingTypes) {
                                    recovered += ChannelEntity(
                                        playlistId = 0L,
                                        name = parsed.name,
                                        streamUrl = parsed.streamUrl,
                                        logoUrl = parsed.logoUrl,
                                        groupTitle = parsed.groupTitle,
                                        tvgId = parsed.tvgId,
                                        tvgName = parsed.tvgName,
                                        contentType = normalizedType
                                    )
                                }
                            }
                        }
                        recovered
                    }
                } catch (error: IOException) {
                    lastError = error
                    if (attempt < 2 && error.isResetOrUnexpectedEnd()) {
                        Thread.sleep(500L * (attempt + 1))
                    } else {
                        throw error
                    }
                }
            }
            throw lastError ?: IOException("Playlist download failed")
        }.onFailure { error ->
            println("Xtream M3U recovery failed: ${redactSensitiveText(error.message.orEmpty())}")
        }.getOrDefault(emptyList())

        // The merge itself is done by the helper. The log reports how many entries the merge added
        // beyond the API list.
        return mergeXtreamCatalogWithM3uRecovery(apiChannels, m3uRecovery).also { merged ->
            if (merged.size > apiChannels.size) {
                println("Recovered ${merged.size - apiChannels.size} missing Xtream VOD/Series entries from M3U")
            }
        }
    }

    /**
     * Maps category_id to category_name, using fallbackName when the name field is missing. Items
     * that are not objects are skipped, and a repeated id keeps the last name. Because runCatching
     * is inline, the early return exits this function with an empty map. Any other failure is
     * logged and also gives an empty map.
     */
    private suspend fun fetchXtreamCategoryMap(
        baseUri: HttpUrl,
        username: String,
        password: String,
        action: String,
        fallbackName: String
    ): Map<String, String> {
        return runCatching {
            val url = xtreamApiUrl(baseUri, username, password, action)
            val array = downloadJsonArrayWithRetry(url, attempts = 3, retryEmpty = true) ?: return emptyMap()
            buildMap {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("category_id")
                    val name = item.optString("category_name", fallbackName)
                    put(id, name)
                }
            }
        }.onFailure { error ->
            println("Failed to load Xtream categories: $action ${redactSensitiveText(error.message.orEmpty())}")
        }.getOrDefault(emptyMap())
    }

    private suspend fun fetchXtreamLiveChannels(
        baseUri: HttpUrl,
        username: String,
        password: String,
        output: String,
        categories: Map<String, String>
    ): List<ChannelEntity> {
        val url = xtreamApiUrl(baseUri, username, password, "get_live_streams")
        // Live streams get only two attempts. Each URL is built as text from scheme, host, path
        // prefix, credentials, stream id and the output extension.
        return downloadXtreamChannelsWithRetry(url, attempts = 2) { item ->
            val streamId = item.numericId("stream_id")
            ChannelEntity(
                name = item.text("name").ifBlank { "Unnamed" },
                streamUrl = "${baseUri.scheme}://${baseUri.host}${xtreamPathPrefix(baseUri)}/live/$username/$password/$streamId.$output",
                logoUrl = item.text("stream_icon"),
                groupTitle = categories[item.text("category_id")],
                tvgId = item.text("epg_channel_id"),
                tvgName = item.text("name"),
                contentType = ChannelContentType.LIVE
            )
        } ?: emptyList()
    }

    private suspend fun fetchXtreamVodMovies(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>
    ): List<ChannelEntity> {
        val url = xtreamApiUrl(baseUri, username, password, "get_vod_streams")
        return downloadXtreamChannelsWithRetry(url) { item ->
            toVodChannel(baseUri, username, password, categories, item)
        }.orEmpty()
    }

    // Retries with a one-second pause between attempts; returns null once every attempt has failed.
    private suspend fun downloadJsonArrayWithRetry(
        url: String,
        attempts: Int = 3,
        retryEmpty: Boolean = true
    ): JSONArray? {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            runCatching {
                val arr = JSONArray(downloadText(url).content)
                if (!retryEmpty || arr.length() > 0) return arr
                lastError = IOException("Xtream endpoint returned an empty catalogue")
            }.onFailure { lastError = it }
            if (attempt < attempts - 1) delay(1_000)
        }
        println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    // Streams the JSON array record by record; an empty result counts as a failed attempt.
    private suspend fun downloadXtreamChannelsWithRetry(
        url: String,
        attempts: Int = 3,
        mapper: (XtreamJsonRecord) -> ChannelEntity?
    ): List<ChannelEntity>? {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "IPTVSmartersPro")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("Xtream endpoint returned no body")
                    val channels = buildList {
                        body.byteStream().use { input ->
                            parseXtreamJsonArray(input) { record -> mapper(record)?.let { add(it) } }
                        }
                    }
                    if (channels.isNotEmpty()) return channels
                    lastError = IOException("Xtream endpoint returned an empty catalogue")
                }
            }.onFailure { lastError = it }
            if (attempt < attempts - 1) delay(1_000)
        }
        println("Xtream fetch failed after $attempts attempts for ${redactSensitiveText(url)}: ${redactSensitiveText(lastError?.message.orEmpty())}")
        return null
    }

    private suspend fun fetchXtreamSeries(
        baseUri: HttpUrl,
        username: String,
        password: String,
        categories: Map<String, String>
    ): List<ChannelEntity> {
        val url = xtreamApiUrl(baseUri, username, password, "get_series")
        return downloadXtreamChannelsWithRetry(url) { item ->
            toSeriesChannel(baseUri, username, password, categories, item)
        }.orEmpty()
    }

    /**
     * Returns null unless the source has a host and both credentials. Otherwise it builds
     * xmltv.php on the bare host with the same credentials.
     */
    private fun xtreamXmltvUrl(sourceUrl: String): String? {
        val parsed = sourceUrl.toHttpUrlOrNull() ?: return null
        val username = parsed.queryParameter("username").orEmpty()
        val password = parsed.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || parsed.host.isBlank()) return null
        val baseUri = normalizedBaseUri(sourceUrl)
        return baseUri.newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
            .toString()
    }

    /**
     * Blank and "0" mean no expiry. Numbers are handled by the threshold below: a ten-digit
     * seconds value is multiplied by 1000. Date strings are parsed strictly in the device time
     * zone, trying the patterns in order. A slash date whose first two fields are both 12 or less
     * is read day-first, because dd/MM/yyyy is tried before MM/dd/yyyy.
     */
    private fun parseExpirationValue(raw: String?): Long? {
        val normalized = raw?.trim()?.takeIf { it.isNotBlank() && it != "0" } ?: return null
        // Values above this threshold are already epoch milliseconds; smaller ones are seconds.
        normalized.toLongOrNull()?.let { epochValue ->
            return if (epochValue > 10_000_000_000L) epochValue else epochValue * 1_000L
        }

        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy",
            "MM/dd/yyyy",
        )

        formats.firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getDefault()
                    isLenient = false
                }.parse(normalized)?.time
            }.getOrNull()
        }?.let {
            return it
        }

        return null
    }

    /**
     * Expiry parameters in the source URL's query are checked first and need no network call.
     * Otherwise it calls player_api.php and reads user_info.exp_date, where the literal string
     * "null" counts as absent. Each step logs with redaction and returns null on failure.
     */
    internal fun fetchPlaylistExpiration(sourceUrl: String): Long? {
        expirationFromQuery(sourceUrl)?.let { return it }

        val url = sourceUrl.toHttpUrlOrNull() ?: run {
            println("ExpiryFetch: invalid URL — sourceUrl='${redactSensitiveText(sourceUrl).take(200)}'")
            return null
        }

        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        if (username.isBlank() || password.isBlank() || url.host.isBlank()) {
            println("ExpiryFetch: missing credentials or host")
            return null
        }

        val baseUri = normalizedBaseUri(sourceUrl)
        val apiUrl = baseUri.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()

        println("ExpiryFetch: calling ${redactSensitiveText(apiUrl.toString())}")

        val response = runCatching { downloadText(apiUrl.toString()) }
            .onFailure { e -> println("ExpiryFetch: download error ${redactSensitiveText(e.message.orEmpty())}") }
            .getOrNull() ?: return null

        println("ExpiryFetch: HTTP ${response.httpStatus}, body length=${response.content.length}, body=${redactSensitiveText(response.content.take(300))}")

        val json = runCatching { JSONObject(response.content) }
            .onFailure { e -> println("ExpiryFetch: JSON parse error ${redactSensitiveText(e.message.orEmpty())}") }
            .getOrNull() ?: return null

        val userInfo = json.optJSONObject("user_info") ?: run {
            println("ExpiryFetch: no user_info in response")
            return null
        }

        val expStr = userInfo.optString("exp_date").takeIf { it.isNotBlank() && it != "null" }
        println("ExpiryFetch: exp_date raw='$expStr'")

        val parsed = parseExpirationValue(expStr)
        println("ExpiryFetch: parsed=$parsed")
        return parsed
    }

    /**
     * Checks the keys in the listed order and parses the first non-blank value found. An
     * unparsable source URL gives null.
     */
    private fun expirationFromQuery(sourceUrl: String): Long? {
        val uri = sourceUrl.toHttpUrlOrNull()
        return parseExpirationValue(
            listOf("exp_date", "expiration", "expires", "expiry", "expires_at").firstNotNullOfOrNull { key ->
                uri?.queryParameter(key)?.takeIf { it.isNotBlank() }
            },
        )
    }

    private fun xtreamChannelEpgUrl(sourceUrl: String, streamUrl: String): String? {
        return buildXtreamChannelEpgUrl(sourceUrl, streamUrl)
    }

    /**
     * True when the source parses as an HTTP URL with a host and non-blank username and password
     * parameters.
     */
    private fun isXtreamSource(sourceUrl: String): Boolean {
        val url = sourceUrl.toHttpUrlOrNull() ?: return false
        val username = url.queryParameter("username").orEmpty()
        val password = url.queryParameter("password").orEmpty()
        return username.isNotBlank() && password.isNotBlank() && url.host.isNotBlank()
    }

    /**
     * Always adds credentials as query parameters. The action parameter is added only when it is
     * not blank, so a null action gives the bare account endpoint.
     */
    private fun xtreamApiUrl(baseUri: HttpUrl, username: String, password: String, action: String?): String {
        val builder = baseUri.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (!action.isNullOrBlank()) builder.addQueryParameter("action", action)
        return builder.build().toString()
    }

    /**
     * Adds the path segments live, username, password and "<id>.<output>" to the base URL. HttpUrl
     * percent-encodes each segment, so credentials containing "/" stay inside a single segment.
     */
    private fun xtreamStreamUrl(
        baseUri: HttpUrl,
        username: String,
        password: String,
        streamId: String,
        output: String,
    ): String {
        return baseUri.newBuilder()
            .addPathSegment("live")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$output")
            .build()
            .toString()
    }

    /**
     * Same layout as the live URL, but under "movie", with the item's container extension.
     */
    private fun xtreamMovieUrl(
        baseUri: HttpUrl,
        username: String,
        password: String,
        streamId: String,
        extension: String,
    ): String {
        return baseUri.newBuilder()
            .addPathSegment("movie")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$streamId.$extension")
            .build()
            .toString()
    }

    /**
     * Same layout under "series", with the episode id and its container extension.
     */
    private fun xtreamSeriesEpisodeUrl(
        baseUri: HttpUrl,
        username: String,
        password: String,
        episodeId: String,
        extension: String,
    ): String {
        return baseUri.newBuilder()
            .addPathSegment("series")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$episodeId.$extension")
            .build()
            .toString()
    }

    /**
     * Gives the first episode in sorted season order, or null when none could be loaded.
     */
    internal fun resolveXtreamSeriesEpisodeUrl(seriesInfoUrl: String): String? {
        return loadXtreamSeriesEpisodes(seriesInfoUrl).firstOrNull()?.streamUrl
    }

    /**
     * Best-effort resolver for direct Xtream series stream URLs (`/series/user/pass/id.ext`).
     * The title is matched against the `get_series` catalogue to pick the best series_id, and
     * the matching `get_series_info` URL is returned.
     */
    internal fun resolveDirectXtreamSeriesInfoUrl(streamUrl: String, rawTitle: String): String? {
        val uri = streamUrl.toHttpUrlOrNull() ?: return null
        val segments = uri.pathSegments
        val seriesIndex = segments.indexOfFirst { it.equals("series", ignoreCase = true) }
        // At least two segments must follow "series", because they are read as the username and
        // the password.
        if (seriesIndex < 0 || segments.size <= seriesIndex + 2) return null

        val username = segments[seriesIndex + 1]
        val password = segments[seriesIndex + 2]
        if (username.isBlank() || password.isBlank()) return null

        val baseUri = normalizedBaseUri(streamUrl)
        val seriesListUrl = xtreamApiUrl(baseUri, username, password, "get_series")
        val items = runCatching { JSONArray(downloadText(seriesListUrl).content) }.getOrNull() ?: return null
        val wanted = rawTitle.seriesLookupKey()
        var bestSeriesId: String? = null
        var bestScore = -1
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val name = item.optString("name").seriesLookupKey()
            // An exact key match scores 100, containment in either direction scores 80, and
            // anything else 0. Since a score must be strictly higher to replace the best, the
            // first item wins ties.
            val score = when {
                name == wanted -> 100
                name.contains(wanted) || wanted.contains(name) -> 80
                else -> 0
            }
            if (score > bestScore) {
                bestScore = score
                bestSeriesId = item.optString("series_id").takeIf { it.isNotBlank() }
            }
        }

        // Avoid guessing when the provider did not expose a close series match.
        if (bestScore < 80 || bestSeriesId.isNullOrBlank()) return null
        // The series id is appended to the URL text without encoding.
        return xtreamApiUrl(baseUri, username, password, "get_series_info") + "&series_id=" + bestSeriesId
    }

    /**
     * Reduces a title to a comparison key. Episode markers and quality tags are removed, and
     * anything that is not a letter or digit becomes a space. Example: "Show.Name.FHD" becomes
     * "show.name.fhd", the fhd tag is removed, and punctuation collapses to give "show name".
     * "Show Name S02E05" is cut at " s02e", giving "show name".
     */
    private fun String.seriesLookupKey(): String {
        return lowercase(Locale.UK)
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
            .replace(Regex("\\bs\\d{1,2}\\s*e\\d{1,3}\\b.*$"), " ")
            .replace(Regex("\\bseason\\s*\\d+\\s*(episode|ep)?\\s*\\d*\\b.*$"), " ")
            .replace(Regex("\\bserie?s?\\s*\\d+\\b.*$"), " ")
            .replace(Regex("\\b(4k|uhd|fhd|hd|sd|1080p|720p)\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

    /**
     * Needs both credentials in the info URL. Any download or JSON failure gives an empty list.
     * Seasons are sorted and episodes kept in provider order. The id falls back from id to
     * episode_id to stream_id, and episodes without one are skipped. The extension defaults to
     * mp4, the number to the position plus one, and the title to "Episode N".
     */
    internal fun loadXtreamSeriesEpisodes(seriesInfoUrl: String): List<SeriesEpisode> {
        val url = seriesInfoUrl.toHttpUrlOrNull() ?: return emptyList()
        val username = url.queryParameter("username") ?: ""
        val password = url.queryParameter("password") ?: ""
        if (username.isBlank() || password.isBlank()) return emptyList()

        val root = runCatching {
            JSONObject(downloadText(seriesInfoUrl).content)
        }.onFailure { error ->
            println("Failed to resolve Xtream series episode " + redactSensitiveText(error.message ?: ""))
        }.getOrNull() ?: return emptyList()
        val episodes = root.optJSONObject("episodes") ?: return emptyList()
        val baseUri = normalizedBaseUri(seriesInfoUrl)

        return buildList {
            episodes.keys().asSequence().sortedWith(seasonKeyComparator()).forEach { seasonKey ->
                val season = episodes.optJSONArray(seasonKey) ?: return@forEach
                for (index in 0 until season.length()) {
                    val episode = season.optJSONObject(index) ?: continue
                    val episodeId = episode.optString("id")
                        .ifBlank { episode.optString("episode_id") }
                        .ifBlank { episode.optString("stream_id") }
                    if (episodeId.isBlank()) continue
                    val extension = episode.optString("container_extension")
                        .ifBlank { episode.optString("containerExtension") }
                        .ifBlank { "mp4" }
                    val episodeNumber = episode.optInt("episode_num", index + 1)
                    val episodeTitle = episode.optString("title")
                        .ifBlank { episode.optString("name") }
                        .ifBlank { "Episode $episodeNumber" }
                    add(
                        SeriesEpisode(
                            seasonKey.ifBlank { "1" },
                            episodeNumber,
                            episodeTitle,
                            xtreamSeriesEpisodeUrl(baseUri, username, password, episodeId, extension)
                        )
                    )
                }
            }
        }
    }

    /**
     * Numeric season keys come first in numeric order, followed by the others alphabetically,
     * ignoring case. For example ["10","2","Extras"] sorts as 2, 10, Extras.
     */
    private fun seasonKeyComparator(): Comparator<String> =
        Comparator { left, right ->
            val leftNumber = left.toIntOrNull()
            val rightNumber = right.toIntOrNull()
            when {
                leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
                leftNumber != null -> -1
                rightNumber != null -> 1
                else -> left.compareTo(right, ignoreCase = true)
            }
        }

    /**
     * "/live/u/p/123.ts" gives "123" through the regex. A path outside /live, such as
     * "/x/456.m3u8", falls back to its last segment before the first dot, giving "456". A segment
     * containing anything other than digits gives null.
     */
    private fun streamIdFromUrl(url: String): String? {
        val path = url.toHttpUrlOrNull()?.encodedPath ?: return null
        // Xtream stream paths end with a numeric stream_id, optionally followed by an extension.
        return Regex("""/live/[^/]+/[^/]+/(\d+)(?:\.[^/.]+)?$""")
            .find(path)
            ?.groupValues
            ?.getOrNull(1)
            ?: path.substringAfterLast('/').substringBefore('.').takeIf { it.all(Char::isDigit) }
    }

    /**
     * Throws if the body is not JSON. The listing array is looked up under three possible keys,
     * and an empty array is used when none is present. Items without a parsable start or end are
     * skipped. The channel id falls back from tvgId to tvgName to the display name. Titles and
     * descriptions pass through Base64 decoding, and an empty title becomes "Programme".
     */
    private fun fetchXtreamEpgListings(
        url: String,
        channel: ChannelFavouriteRow,
        userAgent: String
    ): List<EpgProgrammeEntity> {
        val response = downloadText(url, userAgent)
        println(
            "DorbeZaEpg: per-channel response http=${response.httpStatus} channel=${channel.name.take(80)} bytes=${response.content.length}"
        )
        val root = JSONObject(response.content)
        val listings = root.optJSONArray("epg_listings")
            ?: root.optJSONArray("epg_list")
            ?: root.optJSONArray("listings")
            ?: JSONArray()
        println("DorbeZaEpg: per-channel listings=${listings.length()}")
        return buildList {
            for (index in 0 until listings.length()) {
                val item = listings.optJSONObject(index) ?: continue
                val startAt = item.optString("start_timestamp").takeIf { it.isNotBlank() }
                    ?: item.optString("start").takeIf { it.isNotBlank() }
                    ?: item.optString("start_time").takeIf { it.isNotBlank() }
                val start = xtreamEpgMillis(startAt) ?: continue
                val endAt = item.optString("stop_timestamp").takeIf { it.isNotBlank() }
                    ?: item.optString("end_timestamp").takeIf { it.isNotBlank() }
                    ?: item.optString("stop").takeIf { it.isNotBlank() }
                    ?: item.optString("end").takeIf { it.isNotBlank() }
                val end = xtreamEpgMillis(endAt) ?: continue
                add(
                    EpgProgrammeEntity(
                        playlistId = channel.playlistId,
                        channelId = channel.tvgId?.takeIf { it.isNotBlank() }
                            ?: channel.tvgName?.takeIf { it.isNotBlank() }
                            ?: channel.name,
                        channelName = channel.tvgName?.takeIf { it.isNotBlank() } ?: channel.name,
                        title = decodeXtreamText(item.optString("title")).ifBlank { "Programme" },
                        subtitle = null,
                        description = decodeXtreamText(item.optString("description")).takeIf { it.isNotBlank() },
                        startMillis = start,
                        stopMillis = end
                    )
                )
            }
        }
    }

    /**
     * A colon in a trailing offset is removed, so "+02:00" becomes "+0200" and the Z patterns can
     * parse it. Patterns with Z take the zone from the string, and the others use the device time
     * zone. The patterns are tried in order, the first that parses wins, and null means none
     * matched.
     */
    private fun xtreamEpgMillis(value: String?): Long? {
        val raw = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Numeric values are epoch seconds unless they are already large enough to be milliseconds.
        raw.toLongOrNull()?.let { valueEpoch ->
            return if (valueEpoch > 10_000_000_000L) valueEpoch else valueEpoch * 1_000L
        }

        val normalised = raw.replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmmssZ",
            "yyyyMMddHHmmss"
        )
        patterns.forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    if (!pattern.contains("Z")) timeZone = TimeZone.getDefault()
                }.parse(normalised)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    // Xtream providers may send Base64-encoded text; plain text is kept when decoding fails.
    private fun decodeXtreamText(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        return runCatching {
            String(Base64.getDecoder().decode(clean), Charsets.UTF_8)
        }.getOrDefault(clean)
    }

    /**
     * This overload takes its arguments in a different order from the internal one. The bulk path
     * runs only when emitBulkLogs is set and a driver exists. On the row-by-row path, a null group
     * becomes "Other", and a source order that is not positive is replaced by the list index. The
     * identity key is built from the content type, tvgId and the stream URL.
     */
    private fun saveChannelsPlaylist(
        name: String,
        source: String,
        sourceType: PlaylistSourceType,
        epgUrl: String?,
        parentalPin: String?,
        expiresAt: Long?,
        channels: List<ChannelEntity>,
        emitBulkLogs: Boolean,
    ): Long {
        val useBulkIndexBuild = emitBulkLogs && sqlDriver != null
        val startedAt = System.currentTimeMillis()
        return database.transactionWithResult {
            if (useBulkIndexBuild) {
                // Indexes are dropped inside the same transaction and rebuilt in finally, so a
                // failed insert rolls back without leaving them missing.
                dropBulkChannelIndexes()
            }
            database.dorbeZaDatabaseQueries.insertPlaylist(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = epgUrl,
                parentalPin = parentalPin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                createdAt = System.currentTimeMillis(),
            )
            val nextPlaylistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
            try {
                if (useBulkIndexBuild && sqlDriver != null) {
                    insertChannelsInBatches(sqlDriver, nextPlaylistId, channels)
                    // Batched inserts go through the raw driver, which does not notify generated
                    // queries, so channel observers are notified here.
                    database.dorbeZaDatabaseQueries.notifyChannelsChanged()
                    val insertedAt = System.currentTimeMillis() - startedAt
                    println("DorbeZaDb: bulk rows inserted rows=${channels.size} elapsedMs=${insertedAt}")
                } else {
                    channels.forEachIndexed { index, channel ->
                        database.dorbeZaDatabaseQueries.insertChannel(
                            playlistId = nextPlaylistId,
                            channelUid = newChannelUid(),
                            identityKey = channelIdentityKey(
                                channel.contentType,
                                channel.tvgId,
                                channel.streamUrl,
                            ),
                            name = channel.name,
                            streamUrl = channel.streamUrl,
                            logoUrl = channel.logoUrl,
                            groupTitle = channel.groupTitle ?: "Other",
                            tvgId = channel.tvgId,
                            tvgName = channel.tvgName,
                            contentType = channel.contentType,
                            sourceOrder = channel.sourceOrder.takeIf { it > 0L } ?: index.toLong(),
                        )
                    }
                }
            } finally {
                if (useBulkIndexBuild) {
                    createBulkChannelIndexes()
                }
            }
            if (useBulkIndexBuild) {
                val finishedAt = System.currentTimeMillis() - startedAt
                println("DorbeZaDb: bulk import complete rows=${channels.size} elapsedMs=${finishedAt}")
            }
            nextPlaylistId
        }
    }

    /**
     * Every line the parser accepts becomes a channel. Its source order is a running count
     * starting at 0, and a null group becomes "Other". The two normalizeContentType calls take
     * identical arguments, so the identity key and the stored type agree. Unlike the private
     * overload, a playlist with no channels is kept and its id returned.
     */
    fun saveParsedPlaylistFromLines(
        name: String,
        source: String,
        epgUrl: String?,
        lines: Sequence<String>,
        sourceType: PlaylistSourceType,
        parentalPin: String?,
        expiresAt: Long?,
    ): Long {
        val lineParser = M3uParser.LineParser()
        // The Ref holders give the transaction lambda mutable cells for the id and the count.
        val playlistId = Ref.LongRef()
        val channelCount = Ref.IntRef()
        database.transaction {
            database.dorbeZaDatabaseQueries.insertPlaylist(
                name = name.ifBlank { "Untitled playlist" },
                source = source,
                sourceType = sourceType,
                epgUrl = epgUrl,
                parentalPin = parentalPin?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = expiresAt,
                createdAt = System.currentTimeMillis(),
            )
            playlistId.element = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
            for (line in lines) {
                val parsedChannel = lineParser.accept(line) ?: continue
                database.dorbeZaDatabaseQueries.insertChannel(
                    playlistId = playlistId.element,
                    channelUid = newChannelUid(),
                    identityKey = channelIdentityKey(
                        normalizeContentType(
                            parsedChannel.contentType,
                            parsedChannel.groupTitle,
                            parsedChannel.name,
                            parsedChannel.streamUrl,
                        ),
                        parsedChannel.tvgId,
                        parsedChannel.streamUrl,
                    ),
                    name = parsedChannel.name,
                    streamUrl = parsedChannel.streamUrl,
                    logoUrl = parsedChannel.logoUrl,
                    groupTitle = parsedChannel.groupTitle ?: "Other",
                    tvgId = parsedChannel.tvgId,
                    tvgName = parsedChannel.tvgName,
                    contentType = normalizeContentType(
                        parsedChannel.contentType,
                        parsedChannel.groupTitle,
                        parsedChannel.name,
                        parsedChannel.streamUrl,
                    ),
                    sourceOrder = channelCount.element.toLong(),
                )
                channelCount.element++
            }
            // An EPG URL found in the playlist header is stored only when the caller supplied
            // none.
            if (epgUrl.isNullOrBlank() && !lineParser.epgUrl.isNullOrBlank()) {
                database.dorbeZaDatabaseQueries.updatePlaylistEpgUrl(
                    epgUrl = lineParser.epgUrl,
                    id = playlistId.element,
                )
            }
        }

        return playlistId.element
    }

    /**
     * Unlike the per-channel window query, this returns programmes for every channel of the
     * playlist that overlap the range.
     */
    fun observeProgrammesWindow(
        playlistId: Long,
        windowStart: Long,
        windowEnd: Long,
    ): Flow<List<EpgProgrammeEntity>> =
        database.dorbeZaDatabaseQueries
            .getProgrammesWindow(playlistId, windowStart, windowEnd) { id, rowPlaylistId, channelId, channelName, title, subtitle, description, startMillis, stopMillis ->
                EpgProgrammeEntity(
                    id,
                    rowPlaylistId,
                    channelId,
                    channelName,
                    title,
                    subtitle,
                    description,
                    startMillis,
                    stopMillis,
                )
            }
            .asFlow()
            .mapToList(Dispatchers.IO)

    // Failures while importing the guide are ignored so the playlist itself stays usable.
    private suspend fun importEpgIfAvailable(playlistId: Long, epgUrl: String?) {
        // A blank or missing URL skips the import. Each parsed batch is saved as it arrives.
        val cleanEpgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            fetchAndParseEpg(cleanEpgUrl, playlistId) { batch ->
                saveEpgBatch(batch)
            }
        }
    }

    /**
     * The parser calls onBatch as programmes accumulate, so the whole guide is never held in
     * memory at once. A missing body, and any exception from the parser, becomes an
     * IllegalStateException carrying the HTTP code.
     */
    private fun fetchAndParseEpg(
        url: String,
        playlistId: Long,
        userAgent: String = "IPTVSmartersPro",
        onBatch: (List<EpgProgrammeEntity>) -> Unit,
    ) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body ?: error("EPG response body was empty (HTTP ${response.code})")
            val stream = decompressIfNeeded(body.byteStream())
            try {
                xmltvParser.parse(stream, playlistId, onBatch)
            } catch (e: Exception) {
                error("EPG parse failed (HTTP ${response.code}): ${e.message}")
            }
        }
    }

    /**
     * Two bytes are peeked behind mark(2) and then the stream is reset, so the parser still reads
     * from the first byte. Compression is detected from the content rather than from headers. An
     * empty stream reads -1 and is returned uncompressed.
     */
    private fun decompressIfNeeded(stream: InputStream): InputStream {
        val buffered = stream.buffered()
        buffered.mark(2)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        // 0x1f 0x8b is the gzip magic header.
        return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(buffered) else buffered
    }

    /**
     * Reads the whole body into a string, with a missing body giving an empty string. Non-2xx
     * responses are returned as well, with their status, so callers parsing JSON fail on error
     * pages rather than here.
     */
    private fun downloadText(url: String, userAgent: String = "IPTVSmartersPro"): DownloadedPlaylist {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
            .build()
        client.newCall(request).execute().use { response ->
            return DownloadedPlaylist(response.body?.string().orEmpty(), response.code)
        }
    }

    companion object {
        private const val TAG: String = "StreamRepository"

        /**
         * Public copy of the User-Agent value that the requests in this class send by default.
         */
        const val DEFAULT_USER_AGENT: String = "IPTVSmartersPro"

        private const val PLAYLIST_DOWNLOAD_ATTEMPTS: Int = 3

        /**
         * Sizes for the bulk paths: bulk mode starts at 10,000 rows, and each statement carries 80
         * rows of 11 bound columns, which is 880 parameters per full statement.
         */
        private const val BULK_CHANNEL_INDEX_THRESHOLD: Int = 10_000
        private const val BULK_INSERT_ROWS_PER_STATEMENT: Int = 80
        private const val BULK_INSERT_BOUND_COLUMNS: Int = 11

        private const val M3U_GROUP_HINT_TIMEOUT_SECONDS: Long = 90L
        /**
         * Matches the 90-second timeout and the 300,000-entry cap used when reading M3U group
         * hints.
         */
        private const val MAX_M3U_GROUP_HINTS: Long = 300_000L
        private const val ENABLE_M3U_GROUP_HINTS: Boolean = false

        // 30 days.
        private const val INACTIVE_CHANNEL_RETENTION_MS: Long = 2_592_000_000L

        /**
         * Row cap for the VOD search page and the default VOD page in observeVisibleChannels.
         */
        private const val VOD_PAGE_LIMIT = 2500L

        /**
         * Channel count at which deletePlaylist switches to dropping indexes or resetting the
         * table.
         */
        const val DELETE_CHUNK_SIZE = 10_000
    }
}
