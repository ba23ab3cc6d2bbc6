/*
 * Checks in to the portal, reads the expiry from the playlist URL it returns, and stores that
 * expiry under playlistId, printing progress at each step.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.util.redactSensitiveText

suspend fun StreamRepository.refreshPortalPlaylistMetadata(macAddress: String, playlistId: Long) {
    println("RefreshMeta: checking portal")
    val result = portalClient.checkIn(macAddress)
    // A null check-in result or a missing URL returns without any database write.
    if (result == null) { println("RefreshMeta: portal checkIn returned null"); return }
    val playlistUrl = result.playlistUrl
    if (playlistUrl == null) { println("RefreshMeta: no playlistUrl from portal"); return }
    println("RefreshMeta: fetching expiry from ${playlistUrl.redactSensitiveText()}")
    val expiresAt = fetchPlaylistExpiration(playlistUrl)
    println("RefreshMeta: expiresAt=$expiresAt")
    // A null expiry leaves the stored value unchanged.
    if (expiresAt != null) {
        database.dorbeZaDatabaseQueries.updatePlaylistExpiration(expiresAt, playlistId)
    }
}
