/*
 * Names the seven screens, from Home through Recordings, as enum constants.
 */
package com.dorbeza.player.ui

internal enum class Screen {
    Home,
    Channels,
    LocalMedia,
    Settings,
    MultiscreenLayoutPicker,
    MultiscreenPlayer,
    Recordings
}
