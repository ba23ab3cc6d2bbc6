/*
 * Tracks which premium features the app may use by fetching entitlement snapshots from a hosted
 * HTTPS service, or from an injected transport, and publishing them as a StateFlow. It also meters
 * timed sessions and recordings against server grants. refresh and acquire both send a request and
 * pass the JSON to accept, which rebuilds the snapshot and resets the trial deadline and refresh
 * time. acquire also turns the granted seconds into a local session deadline. A web portal status
 * can stand in for a snapshot until a verified one exists. Three mutexes serialize refreshes and
 * consumes, session starts, and recording checks, and the sessions map is guarded by its own
 * monitor.
 */
package com.dorbeza.player.data.entitlements

import com.dorbeza.player.BuildConfig
import com.dorbeza.player.util.ServiceLocator
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A non-null transport result replaces the network call, a confirmStart replaces the UI prompt,
 * and the default clock yields whole seconds from nanoTime, so every deadline here is monotonic
 * rather than wall time.
 */
class EntitlementManager(
    private val transport: (suspend (String, PremiumFeature?, Int) -> JSONObject?)? = null,
    private val confirmStart: (suspend (PremiumFeature) -> Boolean)? = null,
    private val clockSeconds: () -> Long = { System.nanoTime() / 1_000_000_000L }
) {
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    // Guards refresh and acquire, so snapshot writes from accept never interleave; Mutex is not
    // reentrant, so neither may call the other while holding it.
    private val mutex = Mutex()
    private val sessionMutex = Mutex()
    private val recordingMutex = Mutex()
    private val mutableState = MutableStateFlow(EntitlementSnapshot())
    val state: StateFlow<EntitlementSnapshot> = mutableState.asStateFlow()
    // Set by showLocked and by a failed acquire to the feature whose upsell sheet should appear.
    val upsell = MutableStateFlow<PremiumFeature?>(null)
    val checking = MutableStateFlow(false)
    // Becomes true after the first refresh attempt, even a failed one, or after a portal status;
    // refresh uses it together with lastRefresh to throttle.
    val checked = MutableStateFlow(false)
    val sessionPrompt = MutableStateFlow<PremiumFeature?>(null)
    private var sessionDecision: CompletableDeferred<Boolean>? = null
    // Completes the pending prompt; with no prompt pending it does nothing, and a second answer is
    // ignored because the deferred is already complete.
    fun answerSession(accepted: Boolean) { sessionDecision?.complete(accepted) }
    // Without confirmStart this suspends until answerSession is called; the finally clears the
    // prompt even if the caller is cancelled.
    private suspend fun confirmTrialSession(feature: PremiumFeature): Boolean {
        confirmStart?.let { return it(feature) }
        val decision = CompletableDeferred<Boolean>()
        sessionDecision = decision
        sessionPrompt.value = feature
        return try { decision.await() } finally { sessionPrompt.value = null; sessionDecision = null }
    }
    // With zero replay, notices emitted while nothing collects are lost, and tryEmit never
    // suspends the caller.
    private val mutableNotices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val notices: SharedFlow<String> = mutableNotices.asSharedFlow()
    // Session deadlines in monotonic seconds; Long.MAX_VALUE marks an open-ended session.
    private val sessions = mutableMapOf<PremiumFeature, Long>()
    // Clock second of the last accepted snapshot or portal status; zero forces the next refresh to
    // run.
    private var lastRefresh = 0L
    private var trialDeadline = Long.MAX_VALUE
    private var portalAccessFallback = false
    // The snapshot counts as verified only if it is under 60 seconds old: with lastRefresh 100, a
    // clock of 159 passes and 160 fails. A trial must also still be before trialDeadline.
    fun verifiedAccessNow() = state.value.run {
        available && enabled && monotonicSeconds() - lastRefresh < 60 && (tier == "paid" || (tier == "trial" && monotonicSeconds() < trialDeadline))
    }
    private fun monotonicSeconds(): Long = clockSeconds()
    private suspend fun request(action: String, feature: PremiumFeature? = null, seconds: Int = 0): JSONObject {
        transport?.invoke(action, feature, seconds)?.let { return it }
        return networkRequest(action, feature, seconds)
    }
    private suspend fun networkRequest(action: String, feature: PremiumFeature?, seconds: Int): JSONObject =
        withContext(Dispatchers.IO) {
            // A blank setting or the literal text "null" falls back to the build-time URL;
            // trailing slashes are stripped so the joined path has a single slash.
            val baseUrl = ServiceLocator.appSettings.getString("entitlement_base_url", "").let { if (it.isNullOrBlank() || it == "null") BuildConfig.ENTITLEMENT_BASE_URL else it }.trim().trimEnd('/')
            require(baseUrl.startsWith("https://")) { "Entitlement service URL must begin with https://. Update the Azure entitlement URL in Settings." }
            // Any action outside this list throws before a token is fetched.
            val path = when (action) { "snapshot" -> "/v1/entitlements/current"; "consume" -> "/v1/entitlements/consume"; "session-start", "session-heartbeat", "session-end" -> "/v1/entitlements/$action"; "active-media" -> "/v1/entitlements/active-media"; "feature-locked-tap" -> "/v1/entitlements/feature-locked-tap"; "upsell-sheet-shown" -> "/v1/entitlements/upsell-sheet-shown"; "upsell-cta" -> "/v1/entitlements/upsell-cta"; else -> error("Unknown entitlement action") }
            // getOrThrow rethrows a failed token lookup, and a null token fails with a sign-in
            // message.
            val auth = WebPortalTokenRepository(ServiceLocator.appSettings).getValidAccessToken().getOrThrow()
                ?: error("Sign in to the debug web portal to check hosted access.")
            val body = JSONObject().apply {
                put("subject", auth.subject)
                put("platform", "mobile")
                put("surface", if (BuildConfig.DEBUG) "debug_android" else "android")
                // test_mode is only ever true in debug builds, even if the setting is on.
                feature?.let { put("feature", it.key); put("test_mode", BuildConfig.DEBUG && ServiceLocator.appSettings.getBoolean("entitlement_test_mode", false)) }
                // DVR always sends recording_seconds, zero included; other features send seconds
                // only when positive.
                if (feature == PremiumFeature.DVR) put("recording_seconds", seconds)
                else if (seconds > 0) put("seconds", seconds)
                if (action == "snapshot") put("trial_started_at", ServiceLocator.appSettings.ensureAppFirstLaunchAt())
            }
            val builder = Request.Builder().url("$baseUrl$path")
                .header("Authorization", "Bearer ${auth.token}")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
            // Every call except snapshot carries a key built from a prefix plus the current
            // milliseconds, so retries in different milliseconds get different keys.
            if (action != "snapshot") {
                val prefix = when {
                    action == "consume" && feature == PremiumFeature.DVR -> "dvr-epg"
                    action == "consume" -> "${feature!!.key}-session"
                    action == "session-start" -> "${feature!!.key}-session"
                    action == "session-heartbeat" || action == "session-end" -> "${feature!!.key}-${action.substringAfter("-")}"
                    else -> "$action-${System.currentTimeMillis()}"
                }
                builder.header("X-Idempotency-Key", "$prefix-${System.currentTimeMillis()}")
            }
            // A non-2xx response throws EntitlementException, with code defaulting to
            // request_failed; a body that is not JSON makes the JSONObject constructor throw
            // instead.
            client.newCall(builder.build()).execute().use { response ->
                val jsonBody = JSONObject(response.body?.string().orEmpty())
                if (response.isSuccessful) jsonBody else throw EntitlementException(jsonBody.optString("reason"), jsonBody.optString("code").ifBlank { "request_failed" })
            }
        }
    // A response without a features object throws. A missing feature gets a default
    // FeatureEntitlement, and an unknown type becomes LOCKED with locked defaulting to true.
    private fun accept(json: JSONObject) {
        val features = json.optJSONObject("features") ?: error("Missing entitlements")
        val tier = json.optString("tier"); val paid = json.optString("paid_tier").takeUnless { it.isBlank() || it == "null" }
        val trialStartedAt = json.optString("trial_started_at"); val expiry = json.optString("trial_expires_at")
        val days = json.optInt("days_remaining"); val enabled = json.optBoolean("enabled", true)
        val entitlements = PremiumFeature.entries.associate { feature ->
            val item = features.optJSONObject(feature.entitlementKey) ?: return@associate feature.entitlementKey to FeatureEntitlement()
            feature.entitlementKey to FeatureEntitlement(runCatching { RuleType.valueOf(item.optString("type")) }.getOrDefault(RuleType.LOCKED), item.optBoolean("locked", true), item.optBoolean("unlimited"), item.optInt("used"), item.optInt("limit"), item.optInt("remaining"))
        }
        mutableState.value = EntitlementSnapshot(tier, paid, trialStartedAt, expiry, days, entitlements, available = true, enabled = enabled)
        // Absent or negative remaining seconds mean no trial deadline; 3600 remaining at clock 500
        // gives a deadline of 4100.
        val remaining = json.optInt("trial_remaining_seconds", -1)
        trialDeadline = if (remaining >= 0) monotonicSeconds() + remaining else Long.MAX_VALUE
        lastRefresh = monotonicSeconds(); portalAccessFallback = false
    }

    // Fills in access from the web portal when no fresh verified snapshot exists. A disabled
    // status always overrides, because it returns before the verifiedAccessNow check.
    fun acceptPortalStatus(activated: Boolean, enabled: Boolean, trialDaysRemaining: Int? = null) {
        if (!enabled) { mutableState.value = EntitlementSnapshot(tier = "disabled", available = true, enabled = false); lastRefresh = monotonicSeconds(); portalAccessFallback = false; checked.value = true; return }
        // Null or negative trial days both count as zero.
        val trialDays = trialDaysRemaining?.coerceAtLeast(0) ?: 0
        if (!activated && trialDays == 0) { // No portal access: only clear state that an earlier portal fallback set.
            if (portalAccessFallback) { mutableState.value = EntitlementSnapshot(); lastRefresh = 0L; portalAccessFallback = false }
            return
        }
        // A fresh verified snapshot takes precedence over the portal fallback.
        if (verifiedAccessNow()) return
        // Activation unlocks every feature as unlimited; a trial here carries no per-feature
        // entries.
        mutableState.value = if (activated) EntitlementSnapshot(tier = "paid", paidTier = "portal", features = PremiumFeature.entries.associate { it.entitlementKey to FeatureEntitlement(RuleType.LOCKED, false, true) }, available = true, enabled = true)
            else EntitlementSnapshot(tier = "trial", daysRemaining = trialDays, available = true, enabled = true)
        lastRefresh = monotonicSeconds()
        // Three trial days at clock 1000 give a deadline of 1000 + 259200 = 260200.
        trialDeadline = if (activated) Long.MAX_VALUE else monotonicSeconds() + trialDays * 86_400L
        portalAccessFallback = true
        checked.value = true
    }
    // Unless forced, a refresh within 30 seconds of the last accepted one is skipped once checked
    // is true. With lastRefresh 200, a call at 229 returns at once, while one at 230 fetches.
    suspend fun refresh(force: Boolean = false): Unit = mutex.withLock {
        if (!force && checked.value && monotonicSeconds() - lastRefresh < 30) return@withLock
        checking.value = true
        try {
            // A queued upsell tap is reported before the snapshot. Because event swallows
            // failures, the queued key is removed even when sending it failed.
            val pending = runCatching { ServiceLocator.appSettings.getString("entitlement_pending_upsell", null) }.getOrNull()
            PremiumFeature.entries.firstOrNull { it.key == pending }?.let {
                event("upsell-cta", it)
                ServiceLocator.appSettings.remove("entitlement_pending_upsell")
            }
            val failure = request("snapshot")
            accept(failure)
        } catch (e: Exception) { if (e is CancellationException) throw e; if (!verifiedAccessNow()) { mutableState.value = EntitlementSnapshot(); portalAccessFallback = false } } finally { checking.value = false; checked.value = true }
    }
    // Stored in settings and sent as upsell-cta on the next refresh.
    fun queueUpsell(feature: PremiumFeature) { ServiceLocator.appSettings.putString("entitlement_pending_upsell", feature.key) }
    // Analytics calls ignore every failure except cancellation, so callers never fail on them.
    suspend fun event(action: String, feature: PremiumFeature) { try { request(action, feature) } catch (e: Exception) { if (e is CancellationException) throw e } }
    suspend fun showLocked(feature: PremiumFeature) { upsell.value = feature; event("feature-locked-tap", feature); event("upsell-sheet-shown", feature) }
    // Consumes seconds of a feature on the server and returns a grant, or null when denied or
    // unusable. A grant of zero seconds means no time limit.
    suspend fun acquire(feature: PremiumFeature, seconds: Int = 15, showUpsell: Boolean = true): FeatureGrant? = mutex.withLock {
        try {
            val started = monotonicSeconds(); val json = request("consume", feature, seconds); accept(json)
            if (json.optBoolean("allowed")) {
                // Count-limited teasers announce usage, such as "2 of 3 free sessions used".
                state.value.feature(feature).takeIf { !it.unlimited && it.type == RuleType.TEASER_COUNT }?.let { mutableNotices.tryEmit("${it.used} of ${it.limit} ${if (feature == PremiumFeature.DVR) "free recordings" else "free sessions"} used") }
                val granted = json.optInt("granted_seconds")
                val expires = json.optString("grant_expires_at").toLongOrNull() ?: 0L; val now = json.optString("server_time").toLongOrNull() ?: 0L
                // Missing expiry and server time both default to 0, so a timed grant without them
                // is treated as already expired.
                if (granted > 0 && expires <= now) return@withLock null
                // Server grant clamped to its expiry, minus the time the request itself took.
                val usable = if (granted > 0) (minOf(granted, (expires - now).toInt()) - (monotonicSeconds() - started).toInt()) else 0
                return@withLock if (granted > 0 && usable <= 0) null else FeatureGrant(usable)
            }
            if (showUpsell) showLocked(feature)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any failure, including a service error response, empties the snapshot, so access is
            // lost until a later refresh succeeds.
            mutableState.value = EntitlementSnapshot(); mutableNotices.tryEmit("Connect to the internet to check ${feature.title} access. Activation is required after your trial ends.")
            if (showUpsell) upsell.value = feature
        }
        null
    }
    // Returns true when the feature may be used now and records a session deadline in sessions.
    // Paid or trial unlimited access opens an open-ended session without consuming anything. A
    // limited trial needs user confirmation first.
    suspend fun beginSession(feature: PremiumFeature): Boolean = sessionMutex.withLock {
        if (sessionActive(feature)) return@withLock true
        refresh(); val active = state.value; val featureState = active.feature(feature)
        if (active.tier in setOf("paid", "trial") && !featureState.locked && featureState.unlimited) {
            synchronized(sessions) { sessions[feature] = Long.MAX_VALUE }
            return@withLock true
        }
        if (active.tier == "trial" && !featureState.locked && !featureState.unlimited && !confirmTrialSession(feature)) return@withLock false
        // For a limited duration teaser, the request is capped at the remaining seconds but is at
        // least 1: 4 remaining asks for 4, and 0 remaining asks for 1.
        val needed = if (featureState.type == RuleType.TEASER_DURATION) (if (featureState.unlimited) 15 else minOf(15, featureState.remaining)).coerceAtLeast(1) else 15
        val grant = acquire(feature, needed) ?: return@withLock false
        // A zero-second grant becomes an open-ended session.
        synchronized(sessions) { sessions[feature] = if (grant.seconds > 0) monotonicSeconds() + grant.seconds else Long.MAX_VALUE }
        true
    }
    // A missing entry reads as 0 and so is inactive; a Long.MAX_VALUE entry stays active forever.
    fun sessionActive(feature: PremiumFeature) = synchronized(sessions) { (sessions[feature] ?: 0L) > monotonicSeconds() }
    fun endSession(feature: PremiumFeature) { synchronized(sessions) { sessions.remove(feature) } }
    // Rechecks an existing session after a refresh and returns whether it may continue. It ends
    // the session when the snapshot is unavailable, disabled or expired, when a trial is past its
    // deadline, or when the feature is locked.
    suspend fun maintainSession(feature: PremiumFeature): Boolean {
        refresh(); val snapshot = state.value
        if (!snapshot.available || !snapshot.enabled || snapshot.tier == "expired" || (snapshot.tier == "trial" && monotonicSeconds() >= trialDeadline)) { endSession(feature); return false }
        if ((snapshot.tier == "paid" || snapshot.feature(feature).type == RuleType.LOCKED) && snapshot.feature(feature).locked) { endSession(feature); return false }
        // An open-ended session on a limited duration teaser is replaced by a metered one.
        if (snapshot.feature(feature).type == RuleType.TEASER_DURATION && !snapshot.feature(feature).unlimited && synchronized(sessions) { sessions[feature] } == Long.MAX_VALUE) {
            endSession(feature)
            return beginSession(feature)
        }
        // An expired session is renewed; without any session nothing is started here.
        if (sessionActive(feature)) return true
        // A session that was ended or never begun is not restarted here; only a present but lapsed
        // entry is renewed through beginSession.
        if (synchronized(sessions) { sessions[feature] } == null) return false
        return beginSession(feature)
    }

    suspend fun appAccessAllowed(): Boolean { refresh(); return verifiedAccessNow() }

    // Paid unlimited DVR is allowed without consuming anything. An interactive limited trial first
    // asks the user, and a refusal throws CancellationException rather than returning false.
    // Non-interactive calls never show an upsell.
    suspend fun authorizeRecording(seconds: Int, interactive: Boolean): Boolean = recordingMutex.withLock {
        refresh(); val snapshot = state.value; val dvr = snapshot.feature(PremiumFeature.DVR)
        if (snapshot.tier == "paid" && !dvr.locked && dvr.unlimited) return@withLock true
        if (interactive && snapshot.tier == "trial" && !dvr.locked && !dvr.unlimited && !sessionMutex.withLock { confirmTrialSession(PremiumFeature.DVR) }) throw CancellationException("Recording cancelled")
        acquire(PremiumFeature.DVR, seconds, showUpsell = interactive) != null
    }
}

/**
 * The exception message is the server's reason, and code identifies the failure.
 */
data class EntitlementException(val reason: String, val code: String) : IllegalStateException(reason)
