/*
 * Assembles a RecordingJob by forwarding sixteen separate values, in order and unaltered, to
 * RecordingRepository.mapJob. Because the class implements the function type, an instance can be
 * passed wherever a lambda of that exact signature is expected.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingJob

internal class ExistingJobMapper(private val repository: RecordingRepository) :

    (Long, Long, String, Long?, String, String, Long, Long, Long, Long, String, String, String?, Long, String?, Long) -> RecordingJob {

    /**
     * Values are matched by position, not by name, so exchanging same-typed parameters such as
     * streamUrl and outputPath would compile and quietly corrupt the resulting job.
     */
    override fun invoke(

        id: Long,

        ruleId: Long,

        programId: String,

        seriesId: Long?,

        title: String,

        subtitle: String,

        startMillis: Long,

        endMillis: Long,

        paddingStartMillis: Long,

        paddingEndMillis: Long,

        streamUrl: String,

        outputPath: String,

        status: String?,

        bytesWritten: Long,

        error: String?,

        updatedAt: Long,

    ): RecordingJob = repository.mapJob(

        id,

        ruleId,

        programId,

        seriesId,

        title,

        subtitle,

        startMillis,

        endMillis,

        paddingStartMillis,

        paddingEndMillis,

        streamUrl,

        outputPath,

        status,

        bytesWritten,

        error,

        updatedAt,

    )

}
