/*
 * Immutable description of a saved media source; everything except id, name and type defaults to
 * empty strings or an empty set.
 */
package com.dorbeza.player.data.localmedia

data class SavedMediaSource(
    val id: String,
    val name: String,
    val type: LocalMediaSourceType,
    val host: String = "",
    val share: String = "",
    val username: String = "",
    val domain: String = "",
    val startPath: String = "",
    val treeUri: String = "",
    val lastPath: String = "",
    val favouritePaths: Set<String> = emptySet()
)
