package com.dorbeza.player.data.localmedia

/**
 * Classifies a listed entry as a photo, video, folder or unknown.
 */
enum class MediaType {
    PHOTO,
    VIDEO,
    FOLDER,
    UNKNOWN,
}
