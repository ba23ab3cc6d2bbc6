/*
 * Wraps a single nullable Long result column, kept under the name COALESCE.
 */
package com.dorbeza.player.data.database

data class StoredRecordingBytesExcluding(
    val COALESCE: Long?,
)
