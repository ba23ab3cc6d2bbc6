/*
 * Holds raw image bytes, a MIME type defaulting to JPEG, and optional dimensions.
 */
package com.dorbeza.player.data.localmedia

data class ImageData(
    val bytes: ByteArray,
    val mimeType: String = "image/jpeg",
    val width: Int? = null,
    val height: Int? = null,
)
