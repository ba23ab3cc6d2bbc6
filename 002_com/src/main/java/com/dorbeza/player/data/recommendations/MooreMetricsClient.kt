/*
 * Resolves titles to catalog items and fetches recommendations from a remote JSON REST service.
 * searchItem sends a GET through readUrl, then keeps the candidate whose label scores best under
 * titleScore. recommend posts a JSON body through OkHttp with an API-key header. Both calls turn
 * network, HTTP or parse failures into null or an empty list. The base URL comes from a system
 * property when it is set and not blank, with trailing slashes removed.
 */
package com.dorbeza.player.data.recommendations

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Calls the MooreMetrics WordPress REST API.
 *
 * Search uses public GET  /domains/:domain/items?search=…
 * Recommend uses authed POST /recommend  (X-API-Key header)
 *
 * Both methods are blocking — call from Dispatchers.IO.
 */
class MooreMetricsClient(private val apiKey: String) {

    // -Ddorbeza.mooreMetricsBaseUrl points the client at a server of your choice.
    private val base = System.getProperty("dorbeza.mooreMetricsBaseUrl")?.trim()?.trimEnd('/')?.takeIf(String::isNotBlank)
        ?: "https://www.mooremetrics.com/wp-json/mooremetrics/v1"
    /**
     * This OkHttp client serves only the POST in recommend; readUrl sets the same 8 s connect and
     * 12 s read timeouts on its own connection.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the best canonical [MooreItem] matching [title] in [domain], or null.
     * Performs a word-overlap score to reject low-quality results.
     */
    fun searchItem(domain: String, title: String): MooreItem? {
        // Percent-encoding keeps spaces or '&' in a title from breaking the query string.
        val encoded = URLEncoder.encode(title, "UTF-8")
        val body = runCatching {
            readUrl("$base/domains/$domain/items?search=$encoded&limit=5")
        }.getOrNull() ?: return null

        val items = JSONObject(body).optJSONArray("items") ?: return null
        // Holds the top score with its item. The strict '>' means a tie keeps the earlier search
        // result.
        var best: Pair<Int, MooreItem>? = null
        for (i in 0 until items.length()) {
            val obj   = items.optJSONObject(i) ?: continue
            val slug  = obj.optString("slug").takeIf(String::isNotBlank) ?: continue
            val label = obj.optString("label").takeIf(String::isNotBlank) ?: slug
            val score = titleScore(title, label)
            // Candidates scoring under 50 are rejected, so a weak match yields null rather than a
            // wrong item.
            if (score >= 50 && (best == null || score > best.first)) {
                best = score to MooreItem(slug, label)
            }
        }
        return best?.second
    }

    /**
     * Fetches up to [limit] recommended items for [domain] given [itemSlugs] (Moore labels / slugs).
     * Returns an empty list if the request fails or returns no recommendations.
     */
    fun recommend(domain: String, itemSlugs: List<String>, limit: Int = 20): List<MooreItem> {
        // Skips the network entirely when there is nothing to recommend from or no key to
        // authenticate with.
        if (itemSlugs.isEmpty() || apiKey.isBlank()) return emptyList()

        // JSONObject.quote escapes and wraps each slug, so quotes inside slugs still yield a valid
        // JSON array.
        val itemsJson = itemSlugs.joinToString(",") { JSONObject.quote(it) }
        val payload = """{"domain":${JSONObject.quote(domain)},"items":[$itemsJson],"limit":$limit}"""

        val request = Request.Builder()
            .url("$base/recommend")
            .header("X-API-Key", apiKey)
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val responseBody = runCatching {
            // 'use' closes the response. A non-2xx status gives null, which becomes an empty list.
            http.newCall(request).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
        }.getOrNull() ?: return emptyList()

        val arr = runCatching { JSONObject(responseBody).optJSONArray("recommendations") }.getOrNull()
            ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj   = arr.optJSONObject(i) ?: return@mapNotNull null
            val slug  = obj.optString("item").takeIf(String::isNotBlank) ?: return@mapNotNull null
            val label = obj.optString("label").takeIf(String::isNotBlank) ?: slug
            // The score is read as a string and parsed; a missing or non-numeric value becomes
            // 0.0.
            val score = obj.optString("score").toDoubleOrNull() ?: 0.0
            MooreItem(slug, label, score)
        }
    }

    // ── Helpers

    private fun readUrl(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout    = 12_000
        conn.requestMethod  = "GET"
        conn.setRequestProperty("User-Agent", "DorbeZa/1.9.6")
        return try {
            // For an error status, HttpURLConnection throws when the input stream is read.
            // searchItem's runCatching catches it.
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** Simple word-overlap scoring: 0 (no match) to 100 (exact). */
    private fun titleScore(expected: String, candidate: String): Int {
        // Lowercasing and replacing anything outside a-z, 0-9 and space (accents included)
        // normalises both titles before comparing.
        val e = expected.lowercase().replace(Regex("[^a-z0-9 ]"), " ").trim()
        val c = candidate.lowercase().replace(Regex("[^a-z0-9 ]"), " ").trim()
        if (e.isEmpty() || c.isEmpty()) return 0
        if (e == c) return 100
        if (e.contains(c) || c.contains(e)) return 80
        // Words of two letters or fewer are ignored. "The Dark Knight Rises" gives {the, dark,
        // knight, rises}.
        val eWords = e.split(' ').filter { it.length > 2 }.toSet()
        val cWords = c.split(' ').filter { it.length > 2 }.toSet()
        if (eWords.isEmpty()) return 0
        // The result is the share of expected words found, using integer division. Against "Dark
        // Knight Returns", two of four words match: 2*100/4 = 50, which just passes searchItem's
        // threshold.
        return eWords.intersect(cWords).size * 100 / eWords.size
    }
}
