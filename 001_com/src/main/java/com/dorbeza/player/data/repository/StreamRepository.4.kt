package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.util.redactSensitiveText
import java.io.IOException
import kotlin.io.lineSequence
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class StreamRepository(
    private val client: OkHttpClient
) {
    // Tries the Xtream API import first when the URL calls for it; otherwise (or when the API
    // returns no streams) downloads the playlist with retries and saves it.
    suspend fun addPlaylistFromUrl(name: String, url: String, epgUrl: String?, pin: String?, sourceOverride: String?): Long = withContext(Dispatchers.IO) {
        // Blank sources and EPG values fall back, in order, to the override, then the cleaned URL,
        // then a derived XMLTV URL.
        val cleanUrl = requireUrl(url)
        val storedSource = sourceOverride?.trim().orEmpty().ifBlank { cleanUrl }
        if (shouldUseXtreamApiImport(cleanUrl)) {
            val xmltv = epgUrl?.trim().orEmpty().ifBlank { xtreamXmltvUrl(cleanUrl) }
            val (expiresAt, importedChannels) = coroutineScope { fetchXtreamPlaylist(cleanUrl) }
            // Missing sections are first recovered from the M3U and only then filled from live
            // streams, so live data only fills what the M3U could not.
            val xtreamChannels = augmentEmptyXtreamSectionsFromLive(
                recoverMissingXtreamSectionsFromM3u(cleanUrl, importedChannels)
            )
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
                    // With no body, no playlist is saved and sawContent is false, so the caller
                    // reports the no-content error with this status.
                    val body = response.body ?: return@use StreamedSaveResult(null, false, response.code)
                    // Checked before the body is read; an HLS URL becomes one live channel
                    // pointing at the URL itself.
                    if (isHlsPlaylistUrl(cleanUrl, contentType)) {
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
                // Only the third attempt or a non-retryable error escapes; earlier resets fall
                // through to a retry.
                if (attempt == 2 || !isResetOrUnexpectedEnd(e)) throw e
                // Waits 500 ms after the first failure and 1000 ms after the second, blocking this
                // IO thread.
                Thread.sleep(500L * (attempt + 1))
                null
            }
        } ?: throw (lastError ?: IOException("Playlist download failed"))
        val playlistId = streamed.playlistId
        if (playlistId != null) {
            // Expiration is refreshed only after a playlist was actually saved.
            updatePlaylistExpirationIfAvailable(playlistId, cleanUrl)
            return@withContext playlistId
        }
        // Separates an empty download from content that held no playable streams.
        if (!streamed.sawContent) {
            throw IllegalStateException("Playlist download returned no content (HTTP ${streamed.httpStatus})")
        }
        error("No playable streams found in this playlist. HTTP ${streamed.httpStatus}.")
    }

}
