package com.dorbeza.player.data.feedback

/**
 * Which survey is meant: the one during the trial or the one after activation.
 */
enum class FeedbackSurveyContext {
    TRIAL,
    ACTIVATED,
}
