/*
 * Builds a RecordingJob by passing sixteen separate values straight through, in order, to
 * RecordingRepository.mapJob. Since the class implements the function type, an instance can
 * replace a lambda of the same signature.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingJob

internal class ObserveJobsMapper(private val repository: RecordingRepository) :

    (Long, Long, String, Long?, String, String, Long, Long, Long, Long, String, String, String?, Long, String?, Long) -> RecordingJob {

    /**
     * Forwarding is positional, so the parameter order here must match the order used in the
     * mapJob call. Swapping id and ruleId, for example, would compile but link the job to the
     * wrong rule.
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
