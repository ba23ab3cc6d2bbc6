package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.PlaylistEntity
import java.io.IOException
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// ─── Repository ──────────────────────────────────────────────────────────────

class StreamRepository(
    private val database: DorbeZaDatabase,
    private val client: OkHttpClient,
) {

    suspend fun discoverMissingPortalSeries(playlistId: Long, macAddress: String): Boolean = withContext(Dispatchers.IO) {
        // Reclassification runs first so that misfiled rows count toward the series check below.
        repairContentClassification()
        val hasSeries = database.dorbeZaDatabaseQueries
            .observeContentPreview(playlistId, ChannelContentType.SERIES, 1L).executeAsList().isNotEmpty()
        if (!hasSeries) {
            println("DorbeZaShows: no series in portal playlist; refreshing Xtream series catalogue")
            // When the sync yields no playlist, the false result from the original playlist is
            // returned.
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

    suspend fun setFavourite(channel: ChannelFavouriteRow, activePlaylistId: Long?, favourite: Boolean) = withContext(Dispatchers.IO) {
        val queries = database.dorbeZaDatabaseQueries
        // One transaction, so the row and its equivalents in the active playlist change together
        // and share the same addedAt.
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
     * Runs on the caller's thread. Duplicate URLs collapse into one entry.
     */
    fun getAllFavouriteStreamUrls(): Set<String> =
        database.dorbeZaDatabaseQueries.getAllFavouriteStreamUrls().executeAsList().toSet()

    suspend fun restoreFavouritesForPlaylist(playlistId: Long, streamUrls: Set<String>): Unit = withContext(Dispatchers.IO) {
        restoreFavouritesWork(streamUrls, repository = this@StreamRepository, playlistId = playlistId)
    }

    fun observeFavouriteCount(playlistId: Long): Flow<Int> =
        database.dorbeZaDatabaseQueries.observeFavouriteCount(playlistId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it ?: 0L }
            .map { it.toInt() }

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
            // The trim follows the insert inside the same transaction, so readers never see more
            // than 50 recents.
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

    private fun isHlsPlaylistUrl(url: String, contentType: String): Boolean {
        // The fragment is cut first, so ".m3u8" after '#' never counts. A query such as
        // "?file=a.m3u8" does.
        val withoutFragment = url.substringBefore('#')
        val path = withoutFragment.substringBefore('?')
        val query = withoutFragment.substringAfter('?', "")
        return path.endsWith(".m3u8", ignoreCase = true) ||
            query.contains(".m3u8", ignoreCase = true) ||
            contentType.contains("vnd.apple.mpegurl", ignoreCase = true)
    }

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
                // The return leaves the whole function, since repeat is inline. The response is
                // closed by use even when block throws.
                return client.newCall(playlistRequest(url)).execute().use(block)
            } catch (error: IOException) {
                lastError = error
                // The third attempt (index 2) never retries, so its error is always rethrown.
                val canRetry = attempt < 2 && error.isResetOrUnexpectedEnd()
                if (!canRetry) throw error
                Thread.sleep(500L * (attempt + 1))
            }
        }
        // Only reached by the compiler's reckoning: every pass through the loop either returns or
        // throws.
        throw lastError ?: IOException("Playlist download failed")
    }

    /**
     * Any SocketException counts. Other IOExceptions are matched by case-insensitive message text.
     */
    private fun IOException.isResetOrUnexpectedEnd(): Boolean =
        this is SocketException ||
            message.orEmpty().contains("connection reset", ignoreCase = true) ||
            message.orEmpty().contains("unexpected end", ignoreCase = true) ||
            message.orEmpty().contains("stream was reset", ignoreCase = true)

    private suspend fun updatePlaylistExpirationIfAvailable(playlistId: Long, sourceUrl: String) {
        // A null expiration leaves the stored value untouched.
        val expiresAt = fetchPlaylistExpiration(sourceUrl) ?: return
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(expiresAt = expiresAt, id = playlistId)
    }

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
        // An unparsable URL means there are no credentials.
        val parsed = sourceUrl.toHttpUrlOrNull() ?: return false
        return !parsed.queryParameter("username").isNullOrBlank() &&
            !parsed.queryParameter("password").isNullOrBlank() &&
            parsed.host.isNotBlank()
    }
}
