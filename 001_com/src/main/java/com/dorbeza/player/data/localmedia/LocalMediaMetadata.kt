package com.dorbeza.player.data.localmedia

/**
 * Holds optional capture details for one item, such as time taken, dimensions, camera settings and
 * GPS coordinates, with each field defaulting to null.
 */
data class LocalMediaMetadata(
    val dateTaken: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val camera: String? = null,
    val lens: String? = null,
    val focalLength: String? = null,
    val exposure: String? = null,
    val aperture: String? = null,
    val iso: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
