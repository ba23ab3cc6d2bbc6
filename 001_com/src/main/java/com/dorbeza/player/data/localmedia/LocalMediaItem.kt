/*
 * Describes one entry listed from a media source; only identity, location, name and type are
 * required, while the remaining fields default to null.
 */
package com.dorbeza.player.data.localmedia

data class LocalMediaItem(
    val id: String,
    val sourceId: String,
    val path: String,
    val name: String,
    val mediaType: MediaType,
    val mimeType: String? = null,
    val size: Long? = null,
    val modifiedAt: Long? = null,
    val streamUri: String? = null,
)
