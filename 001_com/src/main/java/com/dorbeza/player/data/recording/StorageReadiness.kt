/*
 * Outcome of a storage check: a ready flag, a message and optional free bytes.
 */
package com.dorbeza.player.data.recording

data class StorageReadiness(
    val ready: Boolean,
    val message: String,
    val freeBytes: Long? = null,
)
