/*
 * Holds display details for one title; only title is required, and every other field may be null.
 */
package com.dorbeza.player.data.metadata

data class VodMetadata(
    val title: String,
    val artworkUrl: String?,
    val year: String?,
    val runtime: String?,
    val genre: String?,
    val certification: String?,
    val overview: String?,
    val cast: String?,
    val trailerUrl: String?
)
