/*
 * Lists the four states a mid-trial survey prompt can be in.
 */
package com.dorbeza.player.data.feedback

enum class MidTrialSurveyStatus {
    PENDING,
    COMPLETED,
    DISMISSED,
    REMIND_LATER,
}
