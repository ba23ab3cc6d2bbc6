/*
 * Holds one portal playlist: a name, an optional URL or inline M3U content, an EPG URL and a PIN,
 * plus delete flags and assignment fields.
 */
package com.dorbeza.player.data.portal

data class PortalPlaylist(
    val name: String,
    val playlistUrl: String?,
    val m3uContent: String?,
    val epgUrl: String?,
    val pin: String? = null,
    val deletePlaylist: Boolean = false,
    val deleteSources: List<String> = emptyList(),
    val assignmentId: String? = null,
    val acknowledgementToken: String? = null,
)
