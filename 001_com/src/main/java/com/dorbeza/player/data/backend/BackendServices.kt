/*
 * Turns app events such as device registration, playlist opening, playback start and non-fatal
 * errors into detail maps. All of them go through diagnoseIssue, which passes each value through
 * redactSensitiveText, appends the Firebase flag and hands the result to one shared
 * AiDiagnosticsClient.
 */
package com.dorbeza.player.data.backend

import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.util.redactSensitiveText

class BackendServices {
    private val aiDiagnosticsClient = AiDiagnosticsClient()
    val isFirebaseEnabled: Boolean = false

    fun registerDevice(macAddress: String, appVersion: String) {
        diagnoseIssue(
            area = "device_registered",
            details = mapOf("mac" to macAddress, "version" to appVersion)
        )
    }

    /**
     * A null playlist still sends an event, with both fields set to empty strings.
     */
    fun playlistOpened(playlist: PlaylistEntity?) {
        diagnoseIssue(
            area = "playlist_opened",
            details = mapOf(
                "playlist" to (playlist?.name ?: ""),
                "playlist_id" to (playlist?.id?.toString() ?: "")
            )
        )
    }

    fun playbackStarted(channelName: String, groupTitle: String?, fullscreen: Boolean) {
        diagnoseIssue(
            area = "playback_started",
            details = mapOf(
                "channel" to channelName,
                "group" to (groupTitle ?: ""),
                "fullscreen" to fullscreen.toString()
            )
        )
    }

    /**
     * The caller's area is sent inside the details under "area", while the event area is always
     * non_fatal_error.
     */
    fun recordNonFatal(error: Throwable, area: String) {
        diagnoseIssue(
            area = "non_fatal_error",
            details = mapOf("area" to area, "message" to (error.message ?: ""))
        )
    }

    fun diagnoseIssue(area: String, details: Map<String, String>) {
        // Only the values are redacted; the keys are sent unchanged.
        val safeDetails = details.mapValues { (_, value) -> redactSensitiveText(value) }
        // With map +, firebase_enabled replaces any detail that has the same key, and here it is
        // always "false".
        aiDiagnosticsClient.sendDiagnostic(area, safeDetails + mapOf("firebase_enabled" to isFirebaseEnabled.toString())) {
            // failures are ignored
        }
    }
}
