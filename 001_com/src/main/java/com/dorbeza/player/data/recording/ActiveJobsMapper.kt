/*
 * Builds a RecordingJob from sixteen separate values by passing each one, unchanged and in the
 * same order, to RecordingRepository.mapJob. Because the class implements the function type, an
 * instance fits wherever such a lambda is expected.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingJob

internal class ActiveJobsMapper(private val repository: RecordingRepository) :

    (Long, Long, String, Long?, String, String, Long, Long, Long, Long, String, String, String?, Long, String?, Long) -> RecordingJob {

    /**
     * Values reach mapJob by position, so swapping same-typed parameters such as startMillis and
     * endMillis would still compile but build the wrong job.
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
