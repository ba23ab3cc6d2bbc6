/*
 * Bundles one mid-trial survey submission with user, device and app identifiers, trial day,
 * answers and timestamp.
 */
package com.dorbeza.player.data.feedback

data class MidTrialFeedbackPayload(
    val userId: String,
    val deviceId: String,
    val appPlatform: String,
    val appVersion: String,
    val surveyContext: FeedbackSurveyContext,
    val trialDay: Int,
    val answers: MidTrialFeedbackAnswers,
    val submittedAt: String,
)
