/*
 * Holds recording defaults: the output target, a limit of two concurrent recordings, and the same
 * paddings RecordingJob uses.
 */
package com.dorbeza.player.data.model

data class RecordingSettings(
    val targetType: RecordingTargetType = RecordingTargetType.LOCAL,
    val outputUri: String? = null,
    val nasBaseUrl: String? = null,
    val maximumConcurrentRecordings: Int = 2,
    val defaultStartPaddingMillis: Long = 60_000L,
    val defaultEndPaddingMillis: Long = 180_000L,
)
