/*
 * Produces a RecordingJob by giving RecordingRepository.mapJob all sixteen incoming values in the
 * order they are declared, with no conversion. Implementing the function type lets an instance
 * stand in for a lambda of the same shape.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingJob

internal class CreateJobMapper(private val repository: RecordingRepository) :

    (Long, Long, String, Long?, String, String, Long, Long, Long, Long, String, String, String?, Long, String?, Long) -> RecordingJob {

    /**
     * Mapping is purely positional. If the parameter list and the mapJob call fall out of step,
     * for example title swapped with subtitle, the code still compiles and yields a mislabelled
     * job.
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
