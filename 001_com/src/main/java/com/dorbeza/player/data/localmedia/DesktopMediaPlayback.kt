/*
 * Describes desktop playback as a media URL plus option strings, empty by default.
 */
package com.dorbeza.player.data.localmedia

data class DesktopMediaPlayback(
    val url: String,
    val options: List<String> = emptyList(),
)
