/*
 * Registers the device with an IPTV portal, fetches its assigned playlist and reports heartbeats,
 * all over HTTP form posts. checkIn first posts the device's identity key and assignment public
 * key. It then asks playlist.php for a challenge, signs it with the device crypto service and
 * posts the signature back. The returned encrypted envelope is decrypted into a PortalPlaylist,
 * and its raw JSON is cached in app settings under a key derived from the MAC. When no usable JSON
 * arrives, the cached envelope is decrypted instead. Network failures become an empty body inside
 * post, so callers see a JSON parse failure rather than an exception.
 */
package com.dorbeza.player.data.portal

import com.dorbeza.player.util.ServiceLocator
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class PortalClient {
  /**
   * PORTAL_BASE is a getter, so the property is read again on every request; a blank value falls
   * back to the default, and trailing slashes are stripped so the "/api/..." paths join without a
   * double slash.
   */
  companion object {
    /**
     * The system property "dorbeza.portalBaseUrl", when set, points the client at another portal
     * (a stand-in on this machine, for instance).
     */
    val PORTAL_BASE: String
      get() = System.getProperty("dorbeza.portalBaseUrl")?.trim()?.trimEnd('/')?.takeIf(String::isNotBlank)
        ?: "https://iptv-portal.example/Portal"
  }

  /**
   * All calls of this instance share this client; a read stalled past 30 seconds fails into the
   * empty-body path of post.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .build()

  /**
   * Returns null when the portal disables the device, when the envelope is not marked encrypted,
   * or when neither a fresh nor a cached envelope decrypts; returns a delete-only playlist when
   * the portal unassigns the device and asks for removal.
   */
  fun checkIn(macAddress: String): PortalPlaylist? {
    val identityKey = ServiceLocator.deviceIdentity.identityKey().orEmpty()
    val crypto = ServiceLocator.deviceAssignmentCrypto
    // If the key cannot be exported, an empty value is sent and the check-in continues.
    val publicKey = runCatching { crypto.publicKeySpkiBase64() }.getOrDefault("")
    // The check-in response is ignored; this call only registers identity and key before the
    // challenge request.
    post(
      cacheBusted("$PORTAL_BASE/api/checkin.php"),
      macAddress,
      mapOf(
        "identity_key" to identityKey,
        "assignment_public_key" to publicKey,
      ),
    )
    // A GET with challenge=1 asks for a challenge instead of the playlist; any transport error
    // gives an empty payload, which leaves challenge null below.
    val challengePayload = runCatching {
      client.newCall(
        Request.Builder()
          .url(cacheBusted("$PORTAL_BASE/api/playlist.php?mac=${urlEncoded(macAddress)}&challenge=1"))
          .header("User-Agent", "DorbeZa/1.9.6 ${ServiceLocator.platformServices.portalPlatform()} IPTV Player")
          .header("Cache-Control", "no-cache")
          .header("Pragma", "no-cache")
          .build()
      ).execute().use { it.body?.string().orEmpty() }
    }.getOrDefault("")
    val challenge = runCatching { JSONObject(challengePayload) }.getOrNull()
    val challengeId = challenge?.optString("challenge_id")?.takeIf { it.isNotBlank() }
    val challengeValue = challenge?.optString("challenge")?.takeIf { it.isNotBlank() }
    // The playlist is only released after the device signs the server's challenge.
    val payload = if (challengeId != null && challengeValue != null) {
      // If signing fails, the playlist request is skipped, payload stays empty and control goes to
      // the cache fallback.
      val signature = runCatching { crypto.signChallengeBase64(challengeValue) }.getOrDefault("")
      if (signature.isBlank()) "" else post(
        cacheBusted("$PORTAL_BASE/api/playlist.php"),
        macAddress,
        mapOf(
          "challenge_id" to challengeId,
          "signature" to signature,
        ),
      )
    } else {
      ""
    }
    // An empty or non-JSON payload (no challenge, failed signature, network error) falls back to
    // the last cached envelope, so a device that cannot reach the portal keeps its playlist.
    val json = runCatching { JSONObject(payload) }.getOrNull() ?: return cachedPlaylist(macAddress, crypto)
    // enabled defaults to true, so only an explicit false disables the device; in that case the
    // cache is not consulted.
    if (!json.optBoolean("enabled", true)) return null
    if (!json.optBoolean("assigned", false)) {
      println("DorbeZa Portal playlist: mac=$macAddress assigned=false delete=${json.optBoolean("delete_playlist", false)}")
      // Unassigned without a delete request keeps using the cached assignment.
      if (!json.optBoolean("delete_playlist", false)) return cachedPlaylist(macAddress, crypto)
      // The cache entry is removed first so a later offline check-in cannot fall back to the
      // deleted assignment.
      ServiceLocator.appSettings.remove(assignmentCacheKey(macAddress))
      val deleteSources = json.optJSONArray("delete_sources")
      val sources = buildList {
        if (deleteSources != null) {
          for (index in 0 until deleteSources.length()) {
            // Blank entries are skipped; for example ["a", "", "b"] yields [a, b].
            deleteSources.optString(index).takeIf { it.isNotBlank() }?.let(::add)
          }
        }
      }
      // The delete marker carries no URL or content; callers act on deletePlaylist and
      // deleteSources.
      return PortalPlaylist(
        name = "Portal playlist",
        playlistUrl = null,
        m3uContent = null,
        epgUrl = null,
        pin = null,
        deletePlaylist = true,
        deleteSources = sources,
      )
    }
    // Only envelopes flagged encrypted are accepted; an assigned reply without the flag returns
    // null and leaves the cache as it was.
    if (!json.optBoolean("encrypted", false)) return null
    // The raw envelope is cached, not the decrypted playlist, so reading it back goes through
    // decryptPlaylist again; it is stored before decryption is tried.
    ServiceLocator.appSettings.putString(assignmentCacheKey(macAddress), payload)
    return decryptPlaylist(json, crypto)
  }

  /**
   * Returns true only when the portal answers JSON with ok set to true; network errors and
   * malformed replies give false.
   */
  fun acknowledgeAssignment(macAddress: String, assignmentId: String, acknowledgementToken: String): Boolean {
    val payload = post(
      cacheBusted("$PORTAL_BASE/api/playlist_ack.php"),
      macAddress,
      mapOf(
        "assignment_id" to assignmentId,
        "ack_token" to acknowledgementToken,
      ),
    )
    return runCatching { JSONObject(payload).optBoolean("ok", false) }.getOrDefault(false)
  }

  /**
   * Returns null when nothing is cached for this MAC or the stored text is not JSON.
   */
  private fun cachedPlaylist(macAddress: String, crypto: DeviceAssignmentCrypto): PortalPlaylist? {
    val cached = ServiceLocator.appSettings.getString(assignmentCacheKey(macAddress), null) ?: return null
    val json = runCatching { JSONObject(cached) }.getOrNull() ?: return null
    return decryptPlaylist(json, crypto)
  }

  private fun decryptPlaylist(json: JSONObject, crypto: DeviceAssignmentCrypto): PortalPlaylist? {
    // The assignment id is both a decryption input and the value the decrypted body must repeat.
    val assignmentId = json.optString("assignment_id").takeIf { it.isNotBlank() } ?: return null
    val plaintext = runCatching {
      crypto.decryptAssignment(
        assignmentId = assignmentId,
        wrappedKeyBase64 = json.optString("wrapped_key"),
        ivBase64 = json.optString("iv"),
        ciphertextBase64 = json.optString("ciphertext"),
      )
    }.getOrNull() ?: return null
    val assignment = runCatching { JSONObject(plaintext) }.getOrNull() ?: return null
    // The body must be version 1 and name the same assignmentId as the envelope, so a body bound
    // to a different id is rejected.
    if (assignment.optInt("version", 0) != 1 || assignment.optString("assignmentId") != assignmentId) return null
    // type picks the source: "url" uses playlistUrl, "xtream" builds a get.php URL, "file" keeps
    // m3uContent inline, and any other type leaves both null.
    return PortalPlaylist(
      name = assignment.optString("name").takeIf { it.isNotBlank() } ?: "Portal playlist",
      playlistUrl = when (assignment.optString("type")) {
        "url" -> assignment.optString("playlistUrl").takeIf { it.isNotBlank() }
        "xtream" -> xtreamPlaylistUrl(
          assignment.optString("serverUrl"),
          assignment.optString("username"),
          assignment.optString("password"),
        )
        else -> null
      },
      m3uContent = assignment.optString("m3uContent").takeIf { assignment.optString("type") == "file" && it.isNotBlank() },
      epgUrl = assignment.optString("epgUrl").takeIf { it.isNotBlank() },
      pin = assignment.optString("pin").takeIf { it.isNotBlank() },
      assignmentId = assignmentId,
      acknowledgementToken = assignment.optString("ackToken").takeIf { it.isNotBlank() },
    )
  }

  /**
   * Returns null when the reply is not JSON; otherwise each missing field falls back to a default.
   */
  fun heartbeat(
    macAddress: String,
    identityKey: String?,
    appVersion: String,
    trialStartedAt: String,
    trialDaysRemaining: Int,
  ): PortalStatus? {
    // A key export failure sends an empty value rather than skipping the heartbeat.
    val assignmentPublicKey = runCatching { ServiceLocator.deviceAssignmentCrypto.publicKeySpkiBase64() }.getOrDefault("")
    val payload = post(
      cacheBusted("$PORTAL_BASE/api/heartbeat.php"),
      macAddress,
      mapOf(
        "version" to appVersion,
        "device_type" to ServiceLocator.platformServices.deviceType(),
        "trial_started_at" to trialStartedAt,
        "trial_days_remaining" to trialDaysRemaining.toString(),
        "identity_key" to identityKey.orEmpty(),
        "assignment_public_key" to assignmentPublicKey,
      ),
    )
    val json = runCatching { JSONObject(payload) }.getOrNull() ?: return null
    val rawMessage = json.optString("message").takeIf { it.isNotBlank() }
    val updateMessage = json.optString("update_message").takeIf { it.isNotBlank() }
    val customerMessage = customerHeartbeatMessage(
      message = rawMessage,
      updateAvailable = json.optBoolean("update_available", false),
      updateMessage = updateMessage,
    )
    println(
      "DorbeZa Portal heartbeat: mac=$macAddress ok=${json.optBoolean("ok", false)} enabled=${json.optBoolean("enabled", true)} " +
        "refresh=${json.optBoolean("playlist_refresh_available", false)} trial=${if (json.has("trial_days_remaining")) json.optInt("trial_days_remaining") else "n/a"}"
    )
    // trialDaysRemaining is clamped to zero, so -3 becomes 0, and a missing key gives null;
    // trial_policy_days of 0 or less also becomes null. websiteReleaseVersion is kept only when an
    // update is flagged or a backup_url is present.
    return PortalStatus(
      ok = json.optBoolean("ok", false),
      enabled = json.optBoolean("enabled", true),
      activated = json.optBoolean("activated", false),
      activatedAt = json.optString("activated_at").takeIf { it.isNotBlank() },
      online = json.optBoolean("online", false),
      message = customerMessage,
      playlistRefreshAvailable = json.optBoolean("playlist_refresh_available", false),
      playlistRefreshRequestedAt = json.optString("playlist_refresh_requested_at").takeIf { it.isNotBlank() },
      trialDaysRemaining = if (json.has("trial_days_remaining")) json.optInt("trial_days_remaining").coerceAtLeast(0) else null,
      trialExpiresAt = json.optString("trial_expires_at").takeIf { it.isNotBlank() },
      trialPolicyDays = if (json.has("trial_policy_days")) json.optInt("trial_policy_days").takeIf { it > 0 } else null,
      canonicalMac = json.optString("canonical_mac").takeIf { it.isNotBlank() },
      websiteReleaseVersion = json.optString("latest_version").takeIf { json.optBoolean("update_available", false) || json.optString("backup_url").isNotBlank() },
      websiteReleaseCode = json.optInt("latest_version_code", 0).takeIf { it > 0 },
    )
  }

  /**
   * Always sends mac, app and platform before the caller's fields. Returns the response body text
   * even for HTTP error statuses, or an empty string on any exception, including timeouts.
   */
  private fun post(url: String, macAddress: String, values: Map<String, String>): String {
    val platform = ServiceLocator.platformServices.portalPlatform()
    val form = FormBody.Builder()
      .add("mac", macAddress)
      .add("app", "DorbeZa")
      .add("platform", platform)
    values.forEach { (key, value) -> form.add(key, value) }
    return runCatching {
      client.newCall(
        Request.Builder()
          .url(url)
          .post(form.build())
          .header("User-Agent", "DorbeZa/1.9.6 $platform IPTV Player")
          .header("Cache-Control", "no-cache")
          .header("Pragma", "no-cache")
          .build()
      ).execute().use { it.body?.string().orEmpty() }
    }.getOrDefault("")
  }

  /**
   * Form-style encoding, so a MAC such as AA:BB goes into the query as AA%3ABB.
   */
  private fun urlEncoded(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

  // Appends a random query parameter so intermediate caches never serve a stale response.
  private fun cacheBusted(url: String): String = "$url${if (url.contains("?")) "&" else "?"}_=${Random.nextLong().toString().replace("-", "")}"

  /**
   * Returns null if any part is blank or the host does not parse. Otherwise it keeps the host's
   * scheme, host and port, replaces any path with /get.php, and adds username, password,
   * type=m3u_plus and output=ts as encoded query parameters.
   */
  private fun xtreamPlaylistUrl(host: String, username: String, password: String): String? {
    if (host.isBlank() || username.isBlank() || password.isBlank()) return null
    val base = normalizedBaseUri(host) ?: return null
    return base.newBuilder()
      .encodedPath("/get.php")
      .addQueryParameter("username", username)
      .addQueryParameter("password", password)
      .addQueryParameter("type", "m3u_plus")
      .addQueryParameter("output", "ts")
      .build()
      .toString()
  }

  private fun normalizedBaseUri(value: String): HttpUrl? {
    val trimmed = value.trim().trimEnd('/')
    val withScheme = if (trimmed.contains("://")) trimmed else "http://$trimmed"
    val parsed = withScheme.toHttpUrlOrNull() ?: return null
    return HttpUrl.Builder()
      .scheme(parsed.scheme)
      .host(parsed.host)
      .port(parsed.port)
      .build()
  }

  /**
   * Colons are removed and letters lowered, so AA:BB:CC and aabbcc share one cache entry.
   */
  private fun assignmentCacheKey(macAddress: String): String {
    val normalized = macAddress.replace(":", "").lowercase(Locale.ROOT)
    return "encrypted_portal_assignment_$normalized"
  }
}
