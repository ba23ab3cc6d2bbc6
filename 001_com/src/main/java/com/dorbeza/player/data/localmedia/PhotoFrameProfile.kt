/*
 * Groups an id, a name and a list of folder string pairs with slideshow settings, which default to
 * a fresh PhotoFrameSettings.
 */
package com.dorbeza.player.data.localmedia

data class PhotoFrameProfile(
    val id: String,
    val name: String,
    val sourceFolders: List<Pair<String, String>>,
    val settings: PhotoFrameSettings = PhotoFrameSettings()
)
