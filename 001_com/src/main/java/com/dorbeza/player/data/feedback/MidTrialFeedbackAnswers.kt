package com.dorbeza.player.data.feedback

/**
 * The answers as the survey dialog collects them; option answers hold the option texts.
 */
data class MidTrialFeedbackAnswers(
    val usability: String,
    val favoriteFeatures: Set<String>,
    val missingFeatures: Set<String>,
    val additionalFeedback: String,
    val discountEmail: String,
)
