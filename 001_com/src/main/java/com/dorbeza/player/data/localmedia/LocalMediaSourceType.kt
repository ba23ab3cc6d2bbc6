package com.dorbeza.player.data.localmedia

/**
 * Names the kinds of backend a local media source can be.
 */
enum class LocalMediaSourceType {
    SMB,
    DLNA,
    USB,
}
