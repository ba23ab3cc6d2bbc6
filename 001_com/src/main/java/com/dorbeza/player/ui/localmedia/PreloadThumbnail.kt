/*
 * Caches an upcoming item's thumbnail in a snapshot map keyed by item id.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dorbeza.player.data.localmedia.ImageData
import com.dorbeza.player.data.localmedia.LocalMediaItem
import com.dorbeza.player.data.localmedia.MediaSource

suspend fun preloadThumbnail(
    provider: MediaSource?,
    upcoming: LocalMediaItem,
    preloaded: SnapshotStateMap<String, ImageData>
) {
    // A null provider or any thrown failure gives null, so nothing is cached.
    val img = runCatching { provider?.getThumbnail(upcoming, 3840) }.getOrNull()
    if (img != null) preloaded[upcoming.id] = img
}
