/*
 * Pairs a NAS folder's name with its path.
 */
package com.dorbeza.player.data.recording

data class NasFolderEntry(
    val name: String,
    val path: String,
)
