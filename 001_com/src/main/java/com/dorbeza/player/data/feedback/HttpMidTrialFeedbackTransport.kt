package com.dorbeza.player.data.feedback

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts the survey as JSON to [endpoint]. A failed request or a non-2xx answer throws, so the
 * controller leaves the survey pending.
 */
class HttpMidTrialFeedbackTransport(private val endpoint: String) : MidTrialFeedbackTransport {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    override suspend fun submit(payload: MidTrialFeedbackPayload) = withContext(Dispatchers.IO) {
        val answers = payload.answers
        val body = JSONObject()
            .put("user_id", payload.userId)
            .put("device_id", payload.deviceId)
            .put("app_platform", payload.appPlatform)
            .put("app_version", payload.appVersion)
            .put("survey_context", payload.surveyContext.name.lowercase())
            .put("trial_day", payload.trialDay)
            .put("submitted_at", payload.submittedAt)
            .put(
                "answers",
                JSONObject()
                    .put("usability", answers.usability)
                    .put("favorite_features", JSONArray(answers.favoriteFeatures.toList()))
                    .put("missing_features", JSONArray(answers.missingFeatures.toList()))
                    .put("additional_feedback", answers.additionalFeedback)
                    .put("discount_email", answers.discountEmail),
            )
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Feedback was not accepted (${response.code})")
        }
    }
}
