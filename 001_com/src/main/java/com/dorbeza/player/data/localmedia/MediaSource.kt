package com.dorbeza.player.data.localmedia

import java.io.InputStream

/**
 * Defines the suspending contract each media backend implements: connect first, then browse
 * folders, open streams, read metadata and thumbnails, and finally disconnect.
 */
interface MediaSource {
    /**
     * Reports failure as a Result value rather than by throwing.
     */
    suspend fun connect(): Result<Unit>
    suspend fun listFolder(path: String): List<LocalMediaItem>
    suspend fun openStream(item: LocalMediaItem): InputStream
    suspend fun getMetadata(item: LocalMediaItem): LocalMediaMetadata
    /**
     * Callers that omit maxSize get 1920; a null result means no image is returned.
     */
    suspend fun getThumbnail(item: LocalMediaItem, maxSize: Int = 1920): ImageData?
    suspend fun disconnect()
}
