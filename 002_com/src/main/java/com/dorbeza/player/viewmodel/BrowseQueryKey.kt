/*
 * Bundles the browse inputs into one value, so equality and hashing compare all eight fields
 * together.
 */
package com.dorbeza.player.viewmodel

data class BrowseQueryKey(
    val playlistId: Long?,
    val playlistGroups: Set<String>,
    val group: String,
    val query: String,
    val section: ContentSection,
    val pinSet: Boolean,
    val unlocked: Boolean,
    val parentalGroups: Set<String>,
)
