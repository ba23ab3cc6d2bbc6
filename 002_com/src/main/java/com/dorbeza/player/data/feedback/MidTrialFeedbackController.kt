/*
 * Decides whether a feedback survey should be shown, keeping separate status, reminder-count and
 * reminder-time values for the TRIAL and ACTIVATED contexts in AppSettings. A caller asks
 * shouldShow with trial or activation timestamps, and the user's reply then goes to remindLater,
 * dismiss or submit, each of which rewrites that context's stored state. Only submit touches the
 * network: it builds a payload, sends it through the transport and marks the survey COMPLETED. All
 * day and reminder arithmetic reads time from the injected nowMillis.
 */
package com.dorbeza.player.data.feedback

import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.PlatformServices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MidTrialFeedbackController(
    private val settings: AppSettings,
    private val deviceIdentity: DeviceIdentity,
    private val platformServices: PlatformServices,
    private val transport: MidTrialFeedbackTransport = HttpMidTrialFeedbackTransport(platformServices.trialFeedbackEndpoint()),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Only the TRIAL status is seeded here; a missing ACTIVATED status is read as PENDING by
    // status().
    init {
        if (settings.getString(KEY_STATUS, null) == null) {
            settings.putString(KEY_STATUS, MidTrialSurveyStatus.PENDING.name)
        }
    }

    val status: MidTrialSurveyStatus
        get() = status(FeedbackSurveyContext.TRIAL)

    fun status(context: FeedbackSurveyContext): MidTrialSurveyStatus {
        // A stored name that is not a MidTrialSurveyStatus constant makes valueOf throw, and
        // runCatching maps that to PENDING.
        return runCatching {
            MidTrialSurveyStatus.valueOf(settings.getString(statusKey(context), MidTrialSurveyStatus.PENDING.name) ?: MidTrialSurveyStatus.PENDING.name)
        }.getOrDefault(MidTrialSurveyStatus.PENDING)
    }

    fun isReminder(context: FeedbackSurveyContext): Boolean = status(context) == MidTrialSurveyStatus.REMIND_LATER

    fun elapsedDays(startedAt: Long, now: Long = nowMillis()): Int {
        // An unset (non-positive) start or a clock behind the start counts as day 0; otherwise
        // whole days are truncated, so 5.9 days gives 5.
        if (startedAt <= 0L || now < startedAt) return 0
        return ((now - startedAt) / DAY_MS).toInt()
    }

    // Activation wins over trial: an activated user is judged only on activatedAt against day 30
    // and uses the ACTIVATED status. For example, a non-activated trial started 5 days ago with
    // PENDING status returns true.
    fun shouldShow(isActiveTrial: Boolean, trialStartedAt: Long, isActivated: Boolean = false, activatedAt: Long = 0L, now: Long = nowMillis()): Boolean {
        val eligible = when {
            isActivated -> elapsedDays(activatedAt, now) >= ACTIVATED_ELIGIBLE_DAY
            isActiveTrial -> elapsedDays(trialStartedAt, now) >= FIRST_ELIGIBLE_DAY
            else -> false
        }
        if (!eligible) return false

        val context = if (isActivated) FeedbackSurveyContext.ACTIVATED else FeedbackSurveyContext.TRIAL
        // For REMIND_LATER the stored count must equal 1 and the reminder time must have passed; a
        // missing reminder time defaults to Long.MAX_VALUE, so it never fires.
        return when (status(context)) {
            MidTrialSurveyStatus.PENDING -> true
            // A postponed survey shows again once its single reminder is due.
            MidTrialSurveyStatus.REMIND_LATER ->
                settings.getLong(reminderCountKey(context), 0L) == MAX_REMINDERS &&
                    now >= settings.getLong(remindAtKey(context), Long.MAX_VALUE)
            MidTrialSurveyStatus.COMPLETED, MidTrialSurveyStatus.DISMISSED -> false
        }
    }

    fun remindLater(context: FeedbackSurveyContext = FeedbackSurveyContext.TRIAL) {
        val reminderCount = settings.getLong(reminderCountKey(context), 0L)
        // A second postponement becomes a dismissal, because the first one leaves the count at
        // MAX_REMINDERS.
        if (reminderCount >= MAX_REMINDERS) {
            dismiss(context)
            return
        }
        settings.putString(statusKey(context), MidTrialSurveyStatus.REMIND_LATER.name)
        settings.putLong(reminderCountKey(context), MAX_REMINDERS)
        // The reminder falls 24 hours after the postponement.
        settings.putLong(remindAtKey(context), nowMillis() + REMINDER_DELAY_MS)
    }

    fun dismiss(context: FeedbackSurveyContext = FeedbackSurveyContext.TRIAL) {
        settings.putString(statusKey(context), MidTrialSurveyStatus.DISMISSED.name)
        settings.remove(remindAtKey(context))
    }

    suspend fun submit(surveyContext: FeedbackSurveyContext, startedAt: Long, answers: MidTrialFeedbackAnswers) {
        val now = nowMillis()
        // Falls back to the MAC address when no identity key is available.
        val identityKey = deviceIdentity.identityKey().orEmpty().ifBlank { deviceIdentity.macAddress() }
        // trialDay is raised to the context's eligibility day, so an ACTIVATED submission after 12
        // elapsed days reports 30.
        val payload = MidTrialFeedbackPayload(
            userId = identityKey,
            deviceId = deviceIdentity.macAddress(),
            appPlatform = platformServices.feedbackPlatform(),
            appVersion = "1.9.6",
            surveyContext = surveyContext,
            trialDay = elapsedDays(startedAt, now).coerceAtLeast(if (surveyContext == FeedbackSurveyContext.ACTIVATED) ACTIVATED_ELIGIBLE_DAY else FIRST_ELIGIBLE_DAY),
            answers = answers,
            submittedAt = now.toUtcTimestamp(),
        )
        // Status is written only after the transport returns, so if submit throws, the stored
        // state is left unchanged.
        transport.submit(payload)
        settings.putString(statusKey(surveyContext), MidTrialSurveyStatus.COMPLETED.name)
        settings.remove(remindAtKey(surveyContext))
    }

    // TRIAL uses the base key, while ACTIVATED appends "_activated", and the two helpers below
    // follow the same pattern.
    private fun statusKey(context: FeedbackSurveyContext): String =
        if (context == FeedbackSurveyContext.TRIAL) KEY_STATUS else "${KEY_STATUS}_activated"

    private fun remindAtKey(context: FeedbackSurveyContext): String =
        if (context == FeedbackSurveyContext.TRIAL) KEY_REMIND_AT else "${KEY_REMIND_AT}_activated"

    private fun reminderCountKey(context: FeedbackSurveyContext): String =
        if (context == FeedbackSurveyContext.TRIAL) KEY_REMINDER_COUNT else "${KEY_REMINDER_COUNT}_activated"

    private fun Long.toUtcTimestamp(): String {
        // A new formatter is built on each call; epoch 0 formats as "1970-01-01T00:00:00Z".
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(this))
    }

    companion object {
        const val KEY_STATUS = "mid_trial_survey_status"
        const val KEY_REMIND_AT = "mid_trial_survey_remind_at"
        const val KEY_REMINDER_COUNT = "mid_trial_survey_reminder_count"
        const val FIRST_ELIGIBLE_DAY = 5
        const val ACTIVATED_ELIGIBLE_DAY = 30
        /**
         * Written directly as the reminder count rather than incremented, and shouldShow compares
         * against it with equality.
         */
        const val MAX_REMINDERS = 1L
        const val REMINDER_DELAY_MS = 24L * 60L * 60L * 1000L

        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
