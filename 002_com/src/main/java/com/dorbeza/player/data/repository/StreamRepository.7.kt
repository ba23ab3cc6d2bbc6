package com.dorbeza.player.data.repository

import android.net.Uri
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.parser.M3uParser
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class StreamRepository(
    val database: DorbeZaDatabase,
    private val client: OkHttpClient
) {

    /**
     * The favourite row and its equivalents in the active playlist (same content type, stream URL
     * and name) change in one transaction and share one timestamp.
     */
    suspend fun setFavourite(channel: ChannelFavouriteRow, activePlaylistId: Long?, favourite: Boolean) {
        withContext(Dispatchers.IO) {
            val queries = database.dorbeZaDatabaseQueries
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
    
    suspend fun reorderFavourites(orderedChannelIds: List<Long>) {
        withContext(Dispatchers.IO) {
            database.transaction {
                // Positions are 0..n-1 in list order. Ids that are not listed keep their previous
                // order value.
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
            // An empty set matches nothing, so the transaction is skipped.
            if (streamUrls.isEmpty()) return@withContext
            val queries = database.dorbeZaDatabaseQueries
            queries.transaction {
                queries.getChannelIdsByStreamUrls(streamUrls.toList()).executeAsList().forEach { id ->
                    queries.addFavourite(id, System.currentTimeMillis())
                }
                // Equivalent favourites are only copied for a positive playlist id.
                if (playlistId > 0) {
                    queries.addEquivalentFavouritesFromUrls(
                        playlistId = playlistId,
                        addedAt = System.currentTimeMillis()
                    )
                }
            }
        }
    }

    fun observeFavouriteCount(playlistId: Long): Flow<Int> =
        database.dorbeZaDatabaseQueries.observeFavouriteCount(playlistId).asFlow()
            .mapToOneOrNull(Dispatchers.IO).map { (it ?: 0L).toInt() }
    
    suspend fun recordRecent(channel: ChannelEntity) {
        withContext(Dispatchers.IO) {
            // The insert and the trim to 50 commit together, so readers never see the list between
            // the two steps.
            database.transaction {
                database.dorbeZaDatabaseQueries.insertRecent(channel.id, channel.name, channel.streamUrl, channel.logoUrl, channel.groupTitle, System.currentTimeMillis())
                database.dorbeZaDatabaseQueries.trimRecent(50)
            }
        }
    }

    suspend fun playableVodUrl(channel: ChannelFavouriteRow): String? = withContext(Dispatchers.IO) {
        val sourceUrl = channel.streamUrl
        when (channel.contentType) {
            ContentType.MOVIE.name -> {
                val streamId = Uri.parse(sourceUrl).getQueryParameter("xtreamStreamId")?.takeIf { it.isNotBlank() }
                    ?: return@withContext sourceUrl
                val uri = sourceUrl.toHttpUrlOrNull() ?: return@withContext sourceUrl
                val extension = uri.queryParameter("xtreamVodExtension")?.takeIf { it.isNotBlank() } ?: "mp4"
                uri.newBuilder()
                    .encodedPath("/movie/${uri.username}/${uri.password}/$streamId.$extension")
                    .removeAllQueryParameters("action")
                    .removeAllQueryParameters("xtreamStreamId")
                    .removeAllQueryParameters("xtreamVodKind")
                    .removeAllQueryParameters("xtreamVodExtension")
                    .removeAllQueryParameters("extension")
                    .build()
                    .toString()
            }
            ContentType.SERIES.name -> {
                val parsed = Uri.parse(sourceUrl)
                val seriesId = parsed.getQueryParameter("xtreamStreamId")?.takeIf { it.isNotBlank() } ?: return@withContext null
                val rawInfo = xtreamApiResponse(sourceUrl, "get_series_info&series_id=$seriesId")
                val info = json.parseToJsonElement(rawInfo).jsonObject
                // Takes the first episode of the first season in the order the JSON object lists
                // them, and returns null when there are none.
                val episode = info["episodes"]?.jsonObject?.values
                    ?.flatMap { it.jsonArray }
                    ?.firstOrNull()
                    ?.jsonObject ?: return@withContext null
                episodeFromElement(sourceUrl, seriesId, episode)?.streamUrl
            }
            else -> sourceUrl.takeIf {
                !it.startsWith("data:", true) &&
                    "<nfo" !in it.lowercase()
            }
        }
    }

    suspend fun seriesEpisodes(channel: ChannelFavouriteRow): List<SeriesEpisode> = withContext(Dispatchers.IO) {
        val sourceUrl = channel.streamUrl
        if (channel.contentType != ContentType.SERIES.name) return@withContext emptyList()
        val seriesId = Uri.parse(sourceUrl).getQueryParameter("xtreamStreamId").orEmpty()
        if (seriesId.isBlank()) return@withContext emptyList()
        val rawInfo = xtreamApiResponse(sourceUrl, "get_series_info&series_id=$seriesId")
        val episodes = json.parseToJsonElement(rawInfo).jsonObject["episodes"]?.jsonObject ?: return@withContext emptyList()
        episodes.entries.flatMap { (season, value) ->
            value.jsonArray.mapNotNull { atom ->
                val obj = atom.jsonObject
                val info = obj["info"]?.jsonObject
                // Episodes without a numeric "episode" field are dropped, not numbered.
                val episodeNumber = obj.int("episode") ?: return@mapNotNull null
                val parsed = episodeFromElement(sourceUrl, seriesId, obj) ?: return@mapNotNull null
                SeriesEpisode(
                    seasonNumber = season.trim().toIntOrNull() ?: 1,
                    episodeNumber = episodeNumber,
                    title = info?.string("name")?.takeIf { it.isNotBlank() }
                        ?: parsed.title.substringAfter(" – ", parsed.title),
                    streamUrl = parsed.streamUrl,
                    duration = info?.string("duration").orEmpty(),
                    plot = info?.string("plot").orEmpty(),
                    releaseDate = info?.string("releasedate").orEmpty()
                )
            }
        }.sortedWith(compareBy({ it.seasonNumber }, { it.episodeNumber }))
    }

    private fun requireUrl(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) throw IllegalArgumentException("Enter a URL or stream address")
        return if (trimmed.contains("://") || !Regex("^[A-Za-z0-9.-]+(?::\\d+)?(?:/.*)?$").matches(trimmed)) {
            trimmed
        } else {
            "http://$trimmed"
        }
    }

    private fun isHlsPlaylistUrl(url: String, contentType: String): Boolean {
        // The fragment is cut first so that '#' text cannot leak into the path or query checks. A
        // ".m3u8" anywhere in the query also counts.
        val withoutFragment = url.substringBefore('#')
        val path = withoutFragment.substringBefore('?')
        return path.endsWith(".m3u8", ignoreCase = true) ||
            withoutFragment.substringAfter('?', "").contains(".m3u8", ignoreCase = true) ||
            contentType.contains("vnd.apple.mpegurl", ignoreCase = true)
    }

    private fun playlistRequest(url: String): Request =
        Request.Builder()
            .url(url)
            .header("User-Agent", "IPTVSmartersPro")
            .header("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,text/plain,*/*")
            .header("Connection", "close")
            .build()

    // Up to three attempts; only connection resets and truncated responses are retried.
    private inline fun <T> executePlaylistRequest(url: String, block: (Response) -> T): T {
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            try {
                // The return inside use is a non-local return from this inline function: the
                // response is closed right after block returns, so block must finish reading the
                // body before it returns.
                client.newCall(playlistRequest(url)).execute().use { response -> return block(response) }
            } catch (error: IOException) {
                lastError = error
                // The third failure is always rethrown, as is any error that is not a reset or
                // truncation, so at most two retries happen.
                val recoverable = attempt < 2 && isResetOrUnexpectedEnd(error)
                if (!recoverable) throw error
                // Blocking backoff of 500 ms after the first failure and 1000 ms after the second.
                // It runs on the calling thread.
                Thread.sleep(500L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("Playlist download failed")
    }

    /**
     * Any SocketException counts. Other IOExceptions are matched by message text.
     */
    private fun isResetOrUnexpectedEnd(error: IOException): Boolean =
        error is SocketException ||
            error.message.orEmpty().let {
                it.contains("connection reset", ignoreCase = true) ||
                    it.contains("unexpected end", ignoreCase = true) ||
                    it.contains("stream was reset", ignoreCase = true)
            }

    private suspend fun updatePlaylistExpirationIfAvailable(playlistId: Long, sourceUrl: String) {
        // When no expiration can be fetched, the stored value is left as it is.
        val expiresAt = fetchPlaylistExpiration(sourceUrl) ?: return
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(expiresAt, playlistId)
    }

    private fun xtreamPlaylistUrl(hostUrl: String, username: String, password: String): String {
        val base = normalizedBaseUri(hostUrl)
        // The host is validated before the credentials, so a bad host is reported first.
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

    private fun hasXtreamCredentials(sourceUrl: String): Boolean {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return false
        return !uri.queryParameter("username").isNullOrBlank() &&
            !uri.queryParameter("password").isNullOrBlank() &&
            uri.host.isNotBlank()
    }

    private fun shouldUseXtreamApiImport(sourceUrl: String): Boolean {
        val uri = sourceUrl.toHttpUrlOrNull() ?: return false
        return hasXtreamCredentials(sourceUrl) && uri.host.isNotBlank()
    }

    private fun applyM3uGroupHints(sourceUrl: String, channels: List<ChannelEntity>): List<ChannelEntity> {
        return channels
    }

    // Hints are keyed both by stream URL and by normalized channel name; the first occurrence wins.
    private fun fetchM3uGroupHints(url: String): Map<String, M3uGroupHint> {
        // Derived from the shared client, with 90-second call and read timeouts so that large
        // playlists can stream fully.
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
                    // Keyed by stream URL and also by normalized name. putIfAbsent keeps the
                    // earliest entry, so a later duplicate never replaces it, and sourceOrder
                    // records the position of the first sighting.
                    hints.putIfAbsent(parsed.streamUrl, hint)
                    hints.putIfAbsent(normalizedHintKey(parsed.name), hint)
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
        // The caller's output format is kept, with ts as the default. Credentials are passed
        // through untrimmed.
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

}
