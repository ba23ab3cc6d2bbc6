package com.dorbeza.player.data.repository

/**
 * savedItems and totalToSave stay null until the save phase reports counts.
 */
data class PlaylistImportProgress(
    val stage: String = "Connecting to playlist…",
    val channels: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val completed: Boolean = false,
    val savedItems: Int? = null,
    val totalToSave: Int? = null
)
