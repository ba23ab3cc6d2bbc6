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
        p1: Long,
        p2: Long,
        p3: String,
        p4: Long?,
        p5: String,
        p6: String,
        p7: Long,
        p8: Long,
        p9: Long,
        p10: Long,
        p11: String,
        p12: String,
        p13: String?,
        p14: Long,
        p15: String?,
        p16: Long,
    ): RecordingJob = (receiver as RecordingRepository).mapJob(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16)
}
