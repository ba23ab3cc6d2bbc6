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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

class StreamRepository(
    val database: DorbeZaDatabase,
    private val sqlDriver: SqlDriver? = null,
    private val parser: M3uParser = M3uParser(),
    private val xmltvParser: XmltvParser = XmltvParser(),
    private val portalClient: PortalClient = PortalClient()
) {
    private val allGroupsFilter = "__DORBEZA_ALL_GROUPS__"
    private val seriesEpisodesCache = ConcurrentHashMap<String, List<SeriesEpisode>>()
    /**
     * Deletion and EPG refresh use separate locks, so neither waits on the other. Mutex is not
     * reentrant, so code holding one must not lock it again.
     */
    private val playlistDeletionMutex = Mutex()
    private val epgRefreshMutex = Mutex()
    /**
     * callTimeout caps the whole call at 5 minutes, including redirects and retries, while
     * readTimeout only limits each wait between bytes.
     */
    private val client = OkHttpClient.Builder()
        .dns(ProviderDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(5, TimeUnit.MINUTES)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The flow re-runs the query and emits a new list each time the queried tables change.
     */
    fun observePlaylists(): Flow<List<PlaylistEntity>> =
        database.dorbeZaDatabaseQueries.observePlaylists()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toPlaylistEntity() } }

    fun observeChannels(playlistId: Long, contentType: ChannelContentType): Flow<List<ChannelFavouriteRow>> =
        database.dorbeZaDatabaseQueries.observeChannels(playlistId, contentType)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toChannelFavouriteRow() } }

    /**
     * Emits null when no row matches, including after deletion.
     */
    fun observeChannelById(channelId: Long): Flow<ChannelFavouriteRow?> =
        database.dorbeZaDatabaseQueries.observeChannelById(channelId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { row -> row?.toChannelFavouriteRow() }

    companion object {
        private const val TAG = "StreamRepository"
        const val DEFAULT_USER_AGENT = "IPTVSmartersPro"
        private const val PLAYLIST_DOWNLOAD_ATTEMPTS = 3
        private const val BULK_CHANNEL_INDEX_THRESHOLD = 10_000
        private const val BULK_INSERT_ROWS_PER_STATEMENT = 80
        /**
         * 80 rows × 11 bound columns gives 880 parameters per insert statement, which stays under
         * SQLite's long-standing default limit of 999 host parameters.
         */
        private const val BULK_INSERT_BOUND_COLUMNS = 11
        private const val M3U_GROUP_HINT_TIMEOUT_SECONDS = 90L
        private const val MAX_M3U_GROUP_HINTS = 300_000L
        private const val ENABLE_M3U_GROUP_HINTS = false

        // 30 days.
        private const val INACTIVE_CHANNEL_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L
    }
}
