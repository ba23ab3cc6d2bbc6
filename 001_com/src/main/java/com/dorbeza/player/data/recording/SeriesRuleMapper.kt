/*
 * Builds a RecordingRule from seven separate values by forwarding each one, in the same order, to
 * RecordingRepository.mapRule.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingRule

internal class SeriesRuleMapper(private val repository: RecordingRepository) :

    (Long, Long, String, String, String, Boolean, Long) -> RecordingRule {

    /**
     * Arguments are matched by position, so exchanging id and profileId, which are both Long,
     * would compile but produce a rule with the wrong owner.
     */
    override fun invoke(

        id: Long,

        profileId: Long,

        name: String,

        channelId: String,

        type: String,

        enabled: Boolean,

        createdAt: Long,

    ): RecordingRule = repository.mapRule(

        id,

        profileId,

        name,

        channelId,

        type,

        enabled,

        createdAt,

    )

}
