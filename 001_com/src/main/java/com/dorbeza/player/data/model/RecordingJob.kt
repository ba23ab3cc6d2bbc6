/*
 * Holds one scheduled recording of a channel, with its padded time window, progress and outcome.
 */
package com.dorbeza.player.data.model

data class RecordingJob(
    val id: Long = 0,
    val playlistId: Long,
    val channelUid: String,
    val programmeId: Long? = null,
    val title: String,
    val channelName: String,
    val scheduledStartMillis: Long,
    val scheduledStopMillis: Long,
    val startPaddingMillis: Long = 60_000L,
    val endPaddingMillis: Long = 180_000L,
    val status: RecordingStatus = RecordingStatus.SCHEDULED,
    val targetType: RecordingTargetType = RecordingTargetType.LOCAL,
    val outputUri: String? = null,
    val bytesWritten: Long = 0L,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Start moves earlier by the padding, so 20:00 with the 60_000 ms default gives 19:59.
     */
    val effectiveStartMillis: Long
        get() = scheduledStartMillis - startPaddingMillis

    /**
     * Stop moves later by the padding, so 21:00 plus the 180_000 ms default gives 21:03.
     */
    val effectiveStopMillis: Long
        get() = scheduledStopMillis + endPaddingMillis
}
