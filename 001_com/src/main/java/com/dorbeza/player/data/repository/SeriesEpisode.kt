/*
 * Holds one episode's season, number, title and playable stream URL.
 */
package com.dorbeza.player.data.repository

data class SeriesEpisode(
    val season: String,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String,
)
