/*
 * Holds one profile's slideshow options as an immutable value, so a change means building a new
 * instance, usually with the data class copy().
 */
package com.dorbeza.player.data.localmedia

/**
 * Defaults are shuffle order, a 15-second interval, a 1500-millisecond cinematic zoom, muted
 * videos, no subfolders with depth 0, two preloaded items and blur fill.
 */
data class PhotoFrameSettings(
    val order: SlideshowOrder = SlideshowOrder.SHUFFLE,
    val intervalSeconds: Int = 15,
    val transition: TransitionStyle = TransitionStyle.CINEMATIC_ZOOM,
    val transitionMillis: Int = 1500,
    val includeVideos: Boolean = true,
    val videoSound: Boolean = false,
    val includeSubfolders: Boolean = false,
    val recursionDepth: Int = 0,
    val preloadCount: Int = 2,
    val fitMode: PhotoFitMode = PhotoFitMode.BLUR_FILL,
    val metadataOverlay: MetadataOverlay = MetadataOverlay.MINIMAL,
    val showClock: Boolean = false,
    val wifiOnly: Boolean = true,
    val keepScreenAwake: Boolean = true
)
