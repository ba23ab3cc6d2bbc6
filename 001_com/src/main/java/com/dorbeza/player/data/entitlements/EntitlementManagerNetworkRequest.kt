/*
 * Builds, signs and sends one entitlement-service call on the IO dispatcher and returns the reply
 * as a JSONObject. The MAC, action, feature key, a fresh request id, a Unix-seconds timestamp and
 * the seconds count are newline-joined behind a version tag and signed. The same fields plus the
 * signature go out as query parameters for snapshot, and as a POST form otherwise.
 */
package com.dorbeza.player.data.entitlements

import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

internal suspend fun EntitlementManager.networkRequest(
    feature: PremiumFeature?,
    action: String,
    seconds: Int,
): JSONObject = withContext(Dispatchers.IO) {
    val mac = ServiceLocator.deviceIdentity.macAddress()
    val requestId = UUID.randomUUID().toString()
    val timestamp = (System.currentTimeMillis() / 1000).toString()
    // A null feature becomes an empty key in both the signed payload and the sent fields.
    val featureKey = feature?.entitlementKey.orEmpty()
    val secondsText = seconds.toString()
    // Newline-joined request fields, signed with the device key
    val payload = listOf(
        "dorbeza-entitlements-v1",
        mac,
        action,
        featureKey,
        requestId,
        timestamp,
        secondsText,
    ).joinToString("\n")
    val signature = ServiceLocator.deviceAssignmentCrypto.signChallengeBase64(payload)

    val fields = linkedMapOf(
        "mac" to mac,
        "action" to action,
        "feature" to featureKey,
        "request_id" to requestId,
        "timestamp" to timestamp,
        "seconds" to secondsText,
        "signature" to signature,
    )
    val requestBuilder = Request.Builder()
        .header("Cache-Control", "no-store")
    val endpoint = "https://player-portal.example/Portal/entitlements"
    // Snapshots are fetched with GET query parameters, other actions are POSTed as a form
    if (action == "snapshot") {
        val url = endpoint.toHttpUrl().newBuilder()
        fields.forEach { (name, value) -> url.addQueryParameter(name, value) }
        requestBuilder.url(url.build())
    } else {
        val form = FormBody.Builder()
        fields.forEach { (name, value) -> form.add(name, value) }
        requestBuilder.url(endpoint).post(form.build())
    }

    // Up to two attempts; only I/O failures are retried
    var lastError: Exception? = null
    repeat(2) {
        try {
            client.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) error("Entitlement service unavailable (${response.code})")
                val body = response.body?.string().orEmpty()
                // Returns straight out of withContext; a body that is not a JSON object throws
                // JSONException, which is also not retried.
                return@withContext JSONObject(body)
            }
        } catch (error: IOException) {
            lastError = error
        }
    }
    // Reached only after both attempts failed with IOException; rethrows the later one.
    throw lastError ?: IllegalStateException("Entitlement service unavailable")
}
