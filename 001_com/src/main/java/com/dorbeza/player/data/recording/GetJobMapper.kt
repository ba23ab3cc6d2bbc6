/*
 * Converts sixteen individual values into a RecordingJob by handing them to
 * RecordingRepository.mapJob in declared order, with no changes. Implementing the function type
 * makes an instance usable wherever that lambda shape is required.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingJob

internal class GetJobMapper(private val repository: RecordingRepository) :

    (Long, Long, String, Long?, String, String, Long, Long, Long, Long, String, String, String?, Long, String?, Long) -> RecordingJob {

    /**
     * Because mapJob receives its arguments by position, swapping two Long parameters such as
     * updatedAt and startMillis would type-check yet store the times in the wrong fields.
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
