/*
 * Four constants naming the ways a playlist can be added.
 */
package com.dorbeza.player.ui.home

internal enum class AddPlaylistMode {
    M3U,
    XTREME,
    PROFILE,
    SINGLE_STREAM,
}
