/*
 * Abstracts sending a mid-trial feedback payload; submit suspends, so callers need a coroutine.
 */
package com.dorbeza.player.data.feedback

interface MidTrialFeedbackTransport {
    suspend fun submit(payload: MidTrialFeedbackPayload)
}
