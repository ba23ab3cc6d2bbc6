package com.dorbeza.player.data.recommendations

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tracks engaged items in memory (per session).
 * Also owns its own search-slug cache.
 */
class MooreMetricsRepository(
    private val apiKey: String = ""
) {
    /**
     * With the default blank key, recordEngagement returns at once, so hasEngagements stays false.
     */
    private val client = MooreMetricsClient(apiKey)

    /** domain -> ordered list of engaged slugs (up to 20, FIFO eviction) */
    private val likedSlugs = ConcurrentHashMap<String, MutableList<String>>()

    /** "domain|lowercaseTitle" -> slug, built lazily. */
    private val slugCache = ConcurrentHashMap<String, String>()

    /**
     * Records an engagement with [title] for the domain of [contentType].
     * Resolves the slug lazily and skips titles that cannot be found.
     */
    suspend fun recordEngagement(title: String, contentType: ChannelContentType) = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) return@withContext
        val domain = mooreDomain(contentType) ?: return@withContext
        // Locale.UK keeps the cache key the same whatever the device locale, so one title always
        // maps to one key.
        val cacheKey = "$domain|${title.lowercase(Locale.UK)}"
        // ConcurrentHashMap rejects null values, so only found slugs are cached
        val slug = slugCache[cacheKey]
            ?: client.searchItem(domain, cleanTitle(title))?.slug
                ?.let { slugCache.putIfAbsent(cacheKey, it) ?: it }
            ?: return@withContext
        // A repeated slug keeps its old place; once the list passes 20, the oldest entries are
        // dropped first.
        likedSlugs.compute(domain) { _, old ->
            val list = old?.toMutableList() ?: mutableListOf()
            if (slug !in list) list.add(slug)
            while (list.size > 20) list.removeAt(0)
            list
        }
    }

    suspend fun getRecommendations(
        candidates: List<ChannelFavouriteRow>,
        contentType: ChannelContentType
    ): List<ChannelFavouriteRow> = withContext(Dispatchers.IO) {
        getRecommendationsBlock(contentType, this@MooreMetricsRepository, candidates)
    }

    fun hasEngagements(contentType: ChannelContentType): Boolean {
        val domain = mooreDomain(contentType) ?: return false
        return likedSlugs[domain]?.isNotEmpty() == true
    }

    /**
     * Example: "EN | Movie (2019) 1080p.mkv" loses ".mkv", the "EN | " prefix, "1080p" and
     * "(2019)", leaving "Movie".
     */
    private fun cleanTitle(raw: String): String {
        val stripped = raw
            .replace(Regex("""\.[A-Za-z0-9]+$"""), "")
            .replace(Regex("""^\s*[A-Z0-9]{1,8}\s*(\|\s*|[-:]\s+)"""), "")
            .replace(Regex("""\b(2160p|1080p|720p|4k|uhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\([^)]*\b(19|20)\d{2}\b[^)]*\)"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
        // If stripping leaves nothing, the trimmed raw title is searched instead.
        return stripped.ifBlank { raw.trim() }
    }
}
