/*
 * Carries one recording job as an immutable row; times and paddings are in milliseconds, status
 * and target type are plain strings, and programmeId may be null.
 */
package com.dorbeza.player.data.database

data class Recording_jobs(
    val id: Long,
    val playlistId: Long,
    val channelUid: String,
    val programmeId: Long?,
    val title: String,
    val channelName: String,
    val scheduledStartMillis: Long,
    val scheduledStopMillis: Long,
    val startPaddingMillis: Long,
    val endPaddingMillis: Long,
    val status: String,
    val targetType: String,
    val outputUri: String?,
    val bytesWritten: Long,
    val errorMessage: String?,
    val createdAt: Long
)
