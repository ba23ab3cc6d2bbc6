/*
 * Holds a picked playlist file's name, URI string and full text.
 */
package com.dorbeza.player.util

data class PickedPlaylistFile(
    val name: String,
    val uri: String,
    val content: String,
)
