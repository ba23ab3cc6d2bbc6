package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingJob

// Bound reference to RecordingRepository.mapJob, used to map rows of interrupted recording jobs.
internal class InterruptedJobMapper(private val receiver: Any?) :
    (Long, Long, String, Long?, String, String, Long, Long, Long, Long, String, String, String?, Long, String?, Long) -> RecordingJob {
    /**
     * Arguments are passed through in the same order and count as mapJob takes them, so the
     * arity of 16 and each type position must stay aligned with mapJob. The receiver must be a
     * RecordingRepository, or the cast throws.
     */
    override fun invoke(
        id: Long,
        playlistId: Long,
        channelUid: String,
        programmeId: Long?,
        title: String,
        channelName: String,
        scheduledStart: Long,
        scheduledStop: Long,
        before: Long,
        after: Long,
        status: String,
        target: String,
        output: String?,
        bytes: Long,
        error: String?,
        created: Long,
    ): RecordingJob = (receiver as RecordingRepository).mapJob(id, playlistId, channelUid, programmeId, title, channelName, scheduledStart, scheduledStop, before, after, status, target, output, bytes, error, created)
}
