package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorbeza.player.data.localmedia.ImageData
import com.dorbeza.player.data.localmedia.LocalMediaItem
import com.dorbeza.player.data.localmedia.MediaSource

/**
 * Loads the thumbnail of [adjacent] from the active provider into [imageCache].
 * Failures are ignored and leave the cache unchanged.
 */
suspend fun loadAdjacentThumbnail(
    adjacent: LocalMediaItem,
    activeProvider: MutableState<MediaSource?>,
    imageCache: SnapshotStateMap<String, ImageData>
) {
    // If no provider is active or getThumbnail throws, nothing is written, so the cache keeps any
    // earlier entry for this id.
    runCatching { activeProvider.value?.getThumbnail(adjacent, 2560) }
        .getOrNull()?.let { imageCache[adjacent.id] = it }
}
