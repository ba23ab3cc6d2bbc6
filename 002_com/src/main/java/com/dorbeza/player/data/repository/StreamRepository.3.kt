package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.util.redactSensitiveText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock

/**
 * Repository over DorbeZaDatabase; the suspend functions run their work on Dispatchers.IO.
 */
class StreamRepository(
    val database: DorbeZaDatabase
) {

    /**
     * The current time is read once when this is called. Every later emission of the returned flow
     * keeps that same cutoff.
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
     * Returns null when no playlist has this id.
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
        val normalizedName = name.ifBlank { "Stream playlist" }
        val normalizedUrl = url.trim()
        // A blank EPG URL becomes null, which also turns off the programme import below.
        val normalizedEpg = epgUrl?.trim()?.ifBlank { null }
        val playlistSource = sourceOverride ?: if (normalizedUrl.startsWith("portal:", ignoreCase = true)) {
            "${PlaylistSourceType.PORTAL.name} $normalizedUrl"
        } else {
            "${PlaylistSourceType.URL.name} $normalizedUrl"
        }
        // Set only once the replacement step starts, so the finally block clears the import
        // session only then. An early failure or a non-positive id leaves the session alone.
        var replacementActive = false
        try {
            // The lock covers only the removal of earlier temporary imports for the same source
            // and pin. The insert and the replacement run after it is released.
            addPlaylistLock.withLock {
                reportPlaylistImportProgress(onProgress, "Preparing playlist")
                database.dorbeZaDatabaseQueries.transaction {
                    database.dorbeZaDatabaseQueries.deleteTemporaryPlaylistImports(
                        source = playlistSource,
                        pin = pin,
                        deviceId = null
                    )
                }
            }
            val playlistId = insertPlaylistWithProtectedRawReplacement(
                    name = normalizedName,
                    source = playlistSource,
                    sourceType = PlaylistSourceType.URL,
                    epgUrl = normalizedEpg,
                    pin = pin,
                    url = normalizedUrl,
                    programmeImport = normalizedEpg != null,
                    onProgress = onProgress
            )
            // A non-positive id means no playlist was inserted; 0 is returned without any
            // replacement.
            if (playlistId <= 0L) return@withContext 0L
            try {
                replacementActive = true
                replacePlaylistContentsFromTemporary(
                    temporaryPlaylistId = playlistId,
                    targetPlaylistId = playlistId,
                    playlistName = null,
                    playlistSource = null,
                    sourceType = null,
                    epgUrl = null,
                    pin = null,
                    expiresAt = null,
                    onProgress = onProgress
                )
            } catch (error: Throwable) {
                // Only this exception clears the playlist's EPG and records an import of zero
                // programmes. Every error, this one included, is then rethrown.
                if (error is ProtectedPlaylistOverwriteChangedException) {
                    clearEpgForPlaylist(playlistId)
                    statsManager.recordEpgImport(playlistId, 0, epgUrl = null)
                }
                throw error
            }
            playlistId
        } finally {
            if (replacementActive) {
                sdCacheManager.clearPlaylistImportSession(
                    source = playlistSource,
                    pin = pin,
                    deviceId = null
                )
            }
        }
    }

    suspend fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null,
        onProgress: ((PlaylistImportProgress) -> Unit)? = null
    ): Long {
        // The default name is applied here, so addPlaylistFromUrl never falls back to its own
        // default for Xtream imports.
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
        // Throws when the id matches no playlist.
        val playlist = database.dorbeZaDatabaseQueries.getPlaylist(playlistId).executeAsOneOrNull()
            ?: throw IllegalStateException("Playlist not found")
        // Only URL playlists whose source does not start with "portal:" can be reloaded;
        // everything else throws.
        if (playlist.sourceType != PlaylistSourceType.URL ||
            playlist.source.startsWith("portal:", ignoreCase = true)
        ) {
            throw IllegalStateException("Reload Playlist is only available for playlists loaded via URL.")
        }
        // Holds the latest import progress so the replacement step's labels can reuse its figures.
        var lastProgress: PlaylistImportProgress? = null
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
                // If no import progress was reported yet, a default progress carries the label.
                // The phase and pipeline are cleared so a stale import stage is not shown beside a
                // replacement label.
                val progress = lastProgress ?: PlaylistImportProgress()
                onProgress(progress.copy(label = label, loadingPhase = null, importPipeline = null))
            }
        }
        playlistId
    }

    /**
     * Reloads every URL playlist (portal sources excluded) that carries Xtream credentials.
     * A failed reload is printed with sensitive text redacted and makes the result false;
     * the remaining playlists are still reloaded.
     */
    suspend fun refreshXtreamPlaylistsForCatalogRecovery(): Boolean = withContext(Dispatchers.IO) {
        // Only URL playlists with Xtream credentials qualify; sources starting with "portal:" are
        // skipped.
        val recoverablePlaylists = database.dorbeZaDatabaseQueries.observePlaylists()
            .executeAsList()
            .filter { row ->
                row.sourceType == PlaylistSourceType.URL &&
                    !row.source.startsWith("portal:", ignoreCase = true) &&
                    hasXtreamCredentials(row.source)
            }
        // Playlists are reloaded one after another. A failure does not stop the rest, and an empty
        // list yields true.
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
        val normalizedName = name.ifBlank { "File playlist" }
        val playlistSource = PlaylistSourceType.FILE.name + " " + uri
        var replacementActive = false
        try {
            addPlaylistLock.withLock {
                reportPlaylistImportProgress(onProgress, "Preparing playlist")
                database.dorbeZaDatabaseQueries.transaction {
                    database.dorbeZaDatabaseQueries.deleteTemporaryPlaylistImports(
                        source = playlistSource,
                        pin = null,
                        deviceId = null
                    )
                }
            }
            val playlistId = insertPlaylistWithProtectedRawReplacement(
                    name = normalizedName,
                    source = playlistSource,
                    sourceType = PlaylistSourceType.FILE,
                    epgUrl = epgUrl,
                    pin = null,
                    content = content,
                    programmeImport = !epgUrl.isNullOrBlank(),
                    onProgress = { progress ->
                        onProgress?.invoke(progress.copy(label = "Importing $normalizedName"))
                    }
            )
            // A non-positive id means nothing was inserted; 0 is returned without any replacement.
            if (playlistId <= 0L) return@withContext 0L
            try {
                replacementActive = true
                replacePlaylistContentsFromTemporary(
                    temporaryPlaylistId = playlistId,
                    targetPlaylistId = playlistId,
                    playlistName = null,
                    playlistSource = null,
                    sourceType = null,
                    epgUrl = null,
                    pin = null,
                    expiresAt = null,
                    onProgress = onProgress
                )
            } catch (error: Throwable) {
                // Only this exception clears the EPG and records zero programmes; every error is
                // rethrown.
                if (error is ProtectedPlaylistOverwriteChangedException) {
                    clearEpgForPlaylist(playlistId)
                    statsManager.recordEpgImport(playlistId, 0, epgUrl = null)
                }
                throw error
            }
            playlistId
        } finally {
            if (replacementActive) {
                sdCacheManager.clearPlaylistImportSession(
                    source = playlistSource,
                    pin = null,
                    deviceId = null
                )
            }
        }
    }

    companion object
}
