/*
 * Builds a RecordingRule from seven separate values by forwarding each one, in order, to
 * RecordingRepository.mapRule.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingRule

internal class ObserveRulesMapper(private val repository: RecordingRepository) :

    (Long, Long, String, String, String, Boolean, Long) -> RecordingRule {

    /**
     * Forwarding is positional, so reordering the three String parameters would compile but mix up
     * name, channelId and type.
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
