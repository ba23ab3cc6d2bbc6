package com.dorbeza.player.data.recommendations

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val MOORE_METRICS_API_KEY = ""

/**
 * Repository for Moore Metrics movie and TV show recommendations.
 *
 * Tracks which VOD items the user engages with and returns recommendations
 * by matching playlist titles against Moore Metrics results.
 *
 * Usage:
 *   repository.recordEngagement(title, contentType)
 *   repository.getRecommendations(allMovies, type)
 */
class MooreMetricsRepository(
    // -Ddorbeza.mooreMetricsApiKey gives the key of the server -Ddorbeza.mooreMetricsBaseUrl names.
    apiKey: String = System.getProperty("dorbeza.mooreMetricsApiKey") ?: MOORE_METRICS_API_KEY
) {
    private val client = MooreMetricsClient(apiKey)

    // In-memory engagement log per domain
    private val likedSlugs = ConcurrentHashMap<String, MutableList<String>>()

    // Slug cache: "domain|lower(title)" → slug found for that title.
    // Only successful lookups are stored; the domain prefix keeps movies and series apart.
    private val slugCache = ConcurrentHashMap<String, String>()

    suspend fun recordEngagement(title: String, contentType: ChannelContentType) {
        withContext(Dispatchers.IO) {
            val domain = contentType.mooreDomain() ?: return@withContext
            // The key uses the raw title, not the cleaned one, so two spellings that clean to the
            // same query are cached separately.
            val cacheKey = "$domain|${title.lowercase(Locale.UK)}"

            // putIfAbsent returns the slug another coroutine stored first, so concurrent lookups
            // of one title all record the same slug. A failed search stores nothing and is retried
            // on the next engagement.
            val slug = slugCache[cacheKey]
                ?: client.searchItem(domain, cleanTitle(title))?.slug
                    ?.let { found -> slugCache.putIfAbsent(cacheKey, found) ?: found }
                ?: return@withContext

            val list = likedSlugs.getOrPut(domain) { mutableListOf() }
            synchronized(list) {
                if (slug !in list) {
                    list.add(slug)
                }
                // Drops the oldest entries; for example, a 21st distinct slug evicts the first. A
                // repeated slug keeps its original position, so re-engaging does not protect it from
                // eviction.
                while (list.size > 20) list.removeAt(0)   // cap at 20 most-recent
            }
        }
    }

    /**
     * Returns a ranked subset of [candidates] that Moore Metrics recommends as
     * similar to what the user has recently watched.
     *
     * Returns an empty list when there are no engagements yet.
     */
    suspend fun getRecommendations(
        candidates: List<ChannelFavouriteRow>,
        contentType: ChannelContentType
    ): List<ChannelFavouriteRow> = withContext(Dispatchers.IO) {
        val domain = contentType.mooreDomain() ?: return@withContext emptyList()
        // Copies the list so the network call works on a snapshot while engagements keep arriving.
        val engaged = likedSlugs[domain]?.let { synchronized(it) { it.toList() } } ?: return@withContext emptyList()
        if (engaged.isEmpty()) return@withContext emptyList()

        val results = client.recommend(domain, engaged)
        if (results.isEmpty()) return@withContext emptyList()

        candidates
            .mapNotNull { row ->
                val titleLower = cleanTitle(row.name).lowercase(Locale.UK)
                // The first result in client order that matches exactly or by substring either way
                // supplies the score; later matches are ignored.
                val match = results.firstOrNull { result ->
                    val labelLower = result.label.lowercase(Locale.UK)
                    titleLower == labelLower ||
                    titleLower.contains(labelLower) ||
                    labelLower.contains(titleLower)
                }
                // Candidates with no matching result are dropped, and at most 15 are kept, highest
                // score first.
                if (match != null) row to match.score else null
            }
            .sortedByDescending { (_, score) -> score }
            .take(15)
            .map { (row, _) -> row }
    }

    /** Returns true if there is at least one engagement recorded for this content type. */
    fun hasEngagements(contentType: ChannelContentType): Boolean {
        val domain = contentType.mooreDomain() ?: return false
        return !likedSlugs[domain].isNullOrEmpty()
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Strips file extension, country prefixes, quality tags and year brackets so queries match better. */
    private fun cleanTitle(raw: String): String = raw
        .replace(Regex("\\.[A-Za-z0-9]{2,4}$"), "")                      // strip file extension
        .replace(Regex("^\\s*[A-Z0-9]{1,8}\\s*(\\|\\s*|[-:]\\s+)"), "") // strip short country prefix e.g. "UK - "
        .replace(                                                        // strip quality/codec tags
            Regex("\\b(2160p|1080p|720p|4k|uhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\\b",
                  RegexOption.IGNORE_CASE), " ")
        .replace(Regex("\\([^)]*\\b(19|20)\\d{2}\\b[^)]*\\)"), " ")     // strip (2024) style
        .replace(Regex("\\s+"), " ")                                     // collapse whitespace
        .trim()
        .ifBlank { raw.trim() }
}

/**
 * Other content types map to null, so every method above treats them as having no engagements.
 */
private fun ChannelContentType.mooreDomain(): String? = when (this) {
    ChannelContentType.MOVIE  -> "moviedive"
    ChannelContentType.SERIES -> "showdive"
    else                      -> null
}
