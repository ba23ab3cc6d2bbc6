package com.dorbeza.player.ui.playlist

/**
 * What the channel screen's left rail lists: the channels of the selected group, or the groups.
 */
enum class LeftRailMode {
    Channels,
    Groups
}
