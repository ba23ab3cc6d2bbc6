package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.util.redactSensitiveText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    val database: DorbeZaDatabase,
) {

    suspend fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null
    ): Long = addPlaylistFromUrl(
        name.ifBlank { "Xtream playlist" },
        xtreamPlaylistUrl(hostUrl, username, password),
        epgUrl
    )

    /**
     * The content is rebuilt in a temporary playlist and then moved into the original id, so
     * callers keep the same playlistId after a reload.
     */
    suspend fun reloadPlaylistFromUrl(playlistId: Long): Long = withContext(Dispatchers.IO) {
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
            ?: error("Playlist not found")
        // File, direct and "portal:" sources cannot be re-fetched this way, so they fail here
        // before anything is inserted.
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
        // The original name, source, EPG URL, PIN and expiry are carried over and are not taken
        // from the temporary playlist.
        replacePlaylistContentsFromTemporary(
            playlistId = playlistId,
            replacementId = replacementId,
            name = playlist.name,
            source = playlist.source,
            sourceType = PlaylistSourceType.URL,
            epgUrl = playlist.epgUrl,
            pin = playlist.pin,
            expiresAt = playlist.expiresAt,
        )
        playlistId
    }

    suspend fun refreshXtreamPlaylistsForCatalogRecovery(): Boolean = withContext(Dispatchers.IO) {
        var allSucceeded = true
        // Only URL playlists whose source holds Xtream credentials are reloaded; other playlists
        // are left as they are.
        database.dorbeZaDatabaseQueries.observePlaylists()
            .executeAsList()
            .filter {
                it.sourceType == PlaylistSourceType.URL &&
                    !it.source.startsWith("portal:", ignoreCase = true) &&
                    hasXtreamCredentials(it.source)
            }
            .forEach { playlist ->
                // A failing playlist is logged and the remaining ones are still reloaded.
                runCatching { reloadPlaylistFromUrl(playlist.id) }
                    .onFailure {
                        // The result is false if even one reload failed, and true when no playlist
                        // matched.
                        allSucceeded = false
                        // Sources are built with the username and password, so the error text is
                        // redacted before it is printed.
                        println("Xtream upgrade recovery failed: ${redactSensitiveText(it.message ?: "")}")
                    }
            }
        allSucceeded
    }

    suspend fun addPlaylistFromFile(name: String, uri: String, content: String, epgUrl: String? = null): Long =
        withContext(Dispatchers.IO) {
            // Parsing runs before the transaction, so a parse error inserts nothing.
            val parsed = parser.parse(null, null, content)
            val now = System.currentTimeMillis()
            // The playlist, groups, channels, programmes and stats are written in one transaction,
            // so a failure leaves no partial playlist.
            database.transactionWithResult {
                val queries = database.dorbeZaDatabaseQueries
                // For a blank name, "C:\lists\tv.m3u" gives "tv.m3u", and a URI ending in a
                // separator gives "Playlist".
                queries.insertPlaylist(
                    name = name.ifBlank { uri.substringAfterLast('/').substringAfterLast('\\').ifBlank { "Playlist" } },
                    source = uri,
                    sourceType = PlaylistSourceType.FILE,
                    epgUrl = epgUrl,
                    pin = null,
                    expiresAt = null,
                    updatedAt = now
                )
                // This reads the id of the insert just above, so it must come before any other
                // insert.
                val playlistId = database.dorbeZaDatabaseQueries.lastInsertRowId().executeAsOne()
                parsed.groups.forEach { queries.insertGroup(playlistId, it.title, it.type, it.rawHeaderAttributes) }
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
                queries.touchPlaylistStats(playlistId, parsed.channels.size.toLong(), parsed.liveChannelCount.toLong(), parsed.vodMovieCount.toLong(), parsed.seriesCount.toLong(), parsed.epgProgrammes.size.toLong(), now)
                playlistId
            }
        }

    suspend fun addDirectStream(name: String, url: String): Long = withContext(Dispatchers.IO) {
        // The URL is checked before the transaction, so an invalid URL writes nothing.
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

    companion object

}
