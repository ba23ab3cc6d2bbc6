/*
 * Starts playback of a favourite row by resolving its playable URL, choosing an internal or
 * external player, and then recording the play. The URL comes from the repository, or from the
 * row's own stream URL if resolution throws. For a series whose resume choice was already made, a
 * saved URL can replace it. Movies and series with known metadata also feed the taste profile and
 * engagement metrics, and bump the recommendation tick.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.metadata.VodMetadataLookup
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.TasteGenomeEngine
import com.dorbeza.player.data.repository.playableVodUrl
import java.util.Locale

internal class AppViewModelPlayLambda(
    private val row: ChannelFavouriteRow,
    private val model: AppViewModel,
    private val resumeDecisionMade: Boolean,
) {
    suspend operator fun invoke() {
        // A resolution failure is reported to the backend twice, as a non-fatal error and as a
        // diagnosis, and playback still goes ahead with the raw stream URL.
        val playableUrl = runCatching { model.repository.playableVodUrl(row) }.getOrElse { error ->
            model.backend.recordNonFatal(error, "vod_url_resolution")
            model.backend.diagnoseIssue(
                area = "vod_url_resolution",
                details = mapOf("message" to (error.message ?: "Unknown error")),
            )
            row.streamUrl
        }.let { resolved ->
            if (resumeDecisionMade && row.contentType == ChannelContentType.SERIES) {
                // The saved URL sits under the progress identity plus "_url", so a resumed series
                // episode reopens the URL it was stored with. A missing or blank value keeps the
                // resolved URL.
                model.settings.getString(
                    "${model.playbackProgressIdentity(row.contentType, row.name, row.groupTitle)}_url",
                    null,
                )?.takeIf { it.isNotBlank() } ?: resolved
            } else {
                resolved
            }
        }
        // A live row whose resolved URL equals its stream URL skips this block and leaves
        // currentPlayerItem as it was. It still goes on to the started and recent recording below.
        if (row.contentType != ChannelContentType.LIVE || playableUrl != row.streamUrl) {
            // When the external-player setting is on for non-live content, the in-app player item
            // is cleared. The method then returns, so playbackStarted and the taste updates are
            // skipped.
            if (row.contentType != ChannelContentType.LIVE && model.mutableUiState.value.externalPlayerForVod) {
                val opened = model.platformServices.openExternalPlayer(playableUrl, row.name)
                model.mutableUiState.value = model.mutableUiState.value.copy(
                    message = if (opened) "Opened in external player" else "No external video player is installed",
                    currentPlayerItem = null,
                )
                // Only a successful hand-off is added to recents, stored with the resolved URL.
                if (opened) {
                    model.repository.recordRecent(
                        ChannelEntity(row.id, row.playlistId, row.name, playableUrl, row.logoUrl, row.groupTitle, row.tvgId, row.tvgName, row.contentType)
                    )
                }
                return
            }
            val progressIdentity = model.playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
            // Progress is looked up by both URL and title-based identity, and its position,
            // duration and flags seed the player item's resume state.
            val progress = model.playbackProgress(row.contentType, playableUrl, progressIdentity)
            println(
                "DorbeZaProgress: load movie " +
                    "title=\"${row.name}\" position=${progress.positionMs} " +
                    "duration=${progress.durationMs} played=${progress.wasPlayed} " +
                    "finished=${progress.finished}",
            )
            model.mutableUiState.value = model.mutableUiState.value.copy(
                currentPlayerItem = PlayerItem(
                    row.id,
                    row.name,
                    playableUrl,
                    row.logoUrl,
                    row.groupTitle,
                    row.contentType,
                    progressIdentity,
                    resumePositionMs = progress.positionMs,
                    resumeDurationMs = progress.durationMs,
                    wasPlayed = progress.wasPlayed,
                    playbackFinished = progress.finished,
                    resumeDecisionMade = resumeDecisionMade,
                ),
            )
        }
        // The recents entry stores the resolved URL, not the row's original stream URL.
        val channel = ChannelEntity(
            id = row.id,
            playlistId = row.playlistId,
            name = row.name,
            streamUrl = playableUrl,
            logoUrl = row.logoUrl,
            groupTitle = row.groupTitle,
            tvgId = row.tvgId,
            tvgName = row.tvgName,
            contentType = row.contentType,
        )
        model.backend.playbackStarted(row.name, row.groupTitle, true)
        model.repository.recordRecent(channel)
        if (row.contentType == ChannelContentType.MOVIE || row.contentType == ChannelContentType.SERIES) {
            // Without a metadata match the method returns here, and no genome, engagement or tick
            // update happens.
            val meta = VodMetadataLookup.find(row.name, row.groupTitle, row.contentType) ?: return
            // The genome key is the content type name plus the UK-lowercased title, for example
            // "MOVIE|the matrix".
            val genome = TasteGenomeEngine.extractGenome("${row.contentType.name}|${row.name.lowercase(Locale.UK)}", meta, model.repository.database)
            TasteGenomeEngine.updateProfile(genome, model.repository.database)
            // Any failure in engagement recording is swallowed so that the tick below still
            // increments.
            runCatching { model.mooreMetrics.recordEngagement(row.name, row.contentType) }
            model.recommendationTick.value += 1
        }
    }
}
