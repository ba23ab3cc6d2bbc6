/*
 * Imports a playlist from a URL and returns the saved playlist's id, reporting progress only when
 * a callback is given. URLs that qualify for Xtream import are first loaded through the API.
 * Missing sections are recovered from the M3U, empty ones are filled from live data, and group
 * hints are applied before saving. If the API yields nothing, the code falls through to a raw
 * download. That download either saves one HLS channel or streams the body's lines into the
 * parser, retrying on dropped connections.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.repository.StreamRepository.StreamedSaveResult
import com.dorbeza.player.util.redactSensitiveText
import java.io.IOException
import kotlinx.coroutines.coroutineScope

internal suspend fun StreamRepository.addPlaylistFromUrlImport(
    onProgress: ((PlaylistImportProgress) -> Unit)?,
    url: String,
    sourceOverride: String?,
    epgUrl: String?,
    name: String,
    pin: String?
): Long {
    // A null tracker means no callback, and every tracker call is null-safe, so progress reporting
    // is optional throughout.
    val tracker = onProgress?.let { PlaylistProgressTracker(it) }
    tracker?.stage("Connecting to playlist…")
    val clean = requireUrl(url)
    // The override only changes the source that gets stored. Fetching always uses the cleaned URL,
    // and a blank override falls back to it.
    val storedSource = sourceOverride?.trim()?.takeIf { it.isNotBlank() } ?: clean

    if (shouldUseXtreamApiImport(clean)) {
        val fallbackEpg = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: xtreamXmltvUrl(clean)
        val (expiresAt, apiChannels) = coroutineScope { fetchUrlExpirationAndChannels(clean, tracker) }
        tracker?.stage("Checking playlist sections…")
        // Order matters here: sections are recovered from the M3U first, and only then are
        // still-empty sections augmented from live entries.
        val withVod = recoverMissingXtreamSectionsFromM3u(clean, apiChannels)
        val withHints = augmentEmptyXtreamSectionsFromLive(withVod)

        if (withHints.isNotEmpty()) {
            val channels = applyM3uGroupHints(clean, withHints)
            println("Imported ${channels.size} Xtream streams via API")
            // Every content type gets a count, including zero, so the tracker sees all categories
            // before saving.
            ChannelContentType.entries.forEach { type ->
                tracker?.set(type, channels.count { it.contentType == type })
            }
            tracker?.stage("Saving playlist…")
            return saveChannelsPlaylist(
                name.ifBlank { "Xtream playlist" },
                storedSource,
                PlaylistSourceType.URL,
                channels,
                fallbackEpg,
                pin,
                expiresAt,
                tracker
            )
        }

        // An empty API result is not an error. Execution continues into the raw download below,
        // using the same cleaned URL.
        println("Xtream API returned no streams, falling back to raw M3U: ${clean.redactSensitiveText()}")
    }

    // Retry the download when the connection is reset or the body ends early,
    // waiting a little longer after each failed attempt.
    tracker?.reset("Reading playlist…")
    val streamed = run download@{
        var lastError: IOException? = null
        // Three attempts in total. After a reset or unexpected end, waits are 500 ms after the
        // first failure and 1000 ms after the second. The third failure, or any other IOException,
        // is rethrown at once.
        for (attempt in 0..2) {
            try {
                return@download client.newCall(playlistRequest(clean)).execute().use { response ->
                    val contentType = response.header("Content-Type").orEmpty()
                    // A missing body yields a null id with sawContent false, which later becomes
                    // the "returned no content" error.
                    val body = response.body ?: return@use StreamedSaveResult(
                        playlistId = null,
                        sawContent = false,
                        httpStatus = response.code
                    )
                    // HLS is saved as a single LIVE channel in group "Direct". Without a name,
                    // "…/live/news.m3u8?x=1" becomes "news.m3u8".
                    if (isHlsPlaylistUrl(clean, contentType)) {
                        val display = name.ifBlank {
                            clean.substringAfterLast('/').substringBefore('?').ifBlank { "HLS stream" }
                        }
                        val hlsChannel = ChannelEntity(
                            playlistId = 0L,
                            name = display,
                            streamUrl = clean,
                            groupTitle = "Direct",
                            contentType = ChannelContentType.LIVE,
                            sourceOrder = 0L
                        )
                        val hlsEpg = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: xtreamXmltvUrl(clean)
                        tracker?.set(ChannelContentType.LIVE, 1)
                        tracker?.stage("Saving playlist…")
                        val hlsPlaylistId = saveChannelsPlaylist(
                            name.ifBlank { hlsChannel.name },
                            storedSource,
                            PlaylistSourceType.URL,
                            listOf(hlsChannel),
                            hlsEpg,
                            pin
                        )
                        return@use StreamedSaveResult(playlistId = hlsPlaylistId, sawContent = true, httpStatus = response.code)
                    }

                    val fallbackEpg = epgUrl?.trim()?.takeIf { it.isNotBlank() } ?: xtreamXmltvUrl(clean)
                    body.byteStream().bufferedReader().useLines { lines ->
                        saveParsedPlaylistFromLines(
                            name = name,
                            source = storedSource,
                            sourceType = PlaylistSourceType.URL,
                            lines = lines,
                            httpStatus = response.code,
                            epgUrl = fallbackEpg,
                            pin = pin,
                            tracker = tracker
                        )
                    }
                }
            } catch (ex: IOException) {
                lastError = ex
                val canRetry = attempt < 2 && isResetOrUnexpectedEnd(ex)
                if (!canRetry) throw ex
                Thread.sleep(500L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("Playlist download failed")
    }

    // Expiration is looked up only here for downloaded playlists. The Xtream path passes expiresAt
    // straight into the save.
    streamed.playlistId?.let { id ->
        updatePlaylistExpirationIfAvailable(id, clean)
        return id
    }
    // No content means nothing was read. Otherwise content arrived but no playable stream was
    // saved, so the two cases get different messages.
    if (!streamed.sawContent) {
        throw IllegalStateException("Playlist download returned no content (HTTP ${streamed.httpStatus})")
    }
    throw IllegalStateException("No playable streams found in this playlist. HTTP ${streamed.httpStatus}.")
}
