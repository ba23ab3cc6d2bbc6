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

class StreamRepository(
    val database: DorbeZaDatabase,
    private val sqlDriver: SqlDriver? = null,
    private val parser: M3uParser = M3uParser(),
    private val xmltvParser: XmltvParser = XmltvParser(),
    private val portalClient: PortalClient = PortalClient()
) {
    // Sentinel group filter value that selects every group.
    private val allGroupsFilter: String = "__DORBEZA_ALL_GROUPS__"

    private val seriesEpisodesCache: ConcurrentHashMap<String, List<SeriesEpisode>> = ConcurrentHashMap()

    private val playlistDeletionMutex: Mutex = Mutex()

    /**
     * The call timeout caps the whole request at five minutes, including redirects and retries,
     * while the read timeout only limits each gap between reads to two minutes.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(ProviderDns)
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(2L, TimeUnit.MINUTES)
        .callTimeout(5L, TimeUnit.MINUTES)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    fun observePlaylists(): Flow<List<PlaylistEntity>> {
        // The query re-runs on Dispatchers.IO whenever its tables change, so each change emits a
        // freshly mapped full list.
        return database.dorbeZaDatabaseQueries.observePlaylists()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toPlaylistEntity() } }
    }

    fun observeChannels(playlistId: Long, contentType: ChannelContentType): Flow<List<ChannelFavouriteRow>> {
        return database.dorbeZaDatabaseQueries.observeChannels(playlistId, contentType)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toChannelFavouriteRow() } }
    }

    fun observeChannelById(channelId: Long): Flow<ChannelFavouriteRow?> {
        // Emits null rather than failing when no channel has this id, including after the row is
        // deleted.
        return database.dorbeZaDatabaseQueries.observeChannelById(channelId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.toChannelFavouriteRow() }
    }

    companion object {
        private const val TAG: String = "StreamRepository"

        const val DEFAULT_USER_AGENT: String = "IPTVSmartersPro"

        /**
         * Number of tries for one playlist download before giving up.
         */
        private const val PLAYLIST_DOWNLOAD_ATTEMPTS: Int = 3

        private const val BULK_CHANNEL_INDEX_THRESHOLD: Int = 10_000
        private const val BULK_INSERT_ROWS_PER_STATEMENT: Int = 80
        /**
         * Together with the row count, each multi-row insert binds 80 × 11 = 880 parameters, under
         * SQLite's long-standing default limit of 999 per statement.
         */
        private const val BULK_INSERT_BOUND_COLUMNS: Int = 11

        private const val M3U_GROUP_HINT_TIMEOUT_SECONDS: Long = 90L
        private const val MAX_M3U_GROUP_HINTS: Long = 300_000L
        private const val ENABLE_M3U_GROUP_HINTS: Boolean = false

        // 30 days.
        private const val INACTIVE_CHANNEL_RETENTION_MS: Long = 2_592_000_000L
    }

}
