/*
 * Finds display metadata for a video title by cleaning the raw channel name and then trying three
 * public JSON sources in turn: the iTunes search API, IMDb's suggestion endpoint and Wikipedia's
 * page summary API. The first source to return a usable match wins. Each source fetches through
 * readUrl and keeps only candidates that titleMatchScore rates at 60 or more. Results that lack a
 * trailer get a YouTube search link. Successful results are memoized in a process-wide concurrent
 * map keyed by content type and cleaned title, while misses are not stored and are looked up again
 * on the next call.
 */
package com.dorbeza.player.data.metadata

import com.dorbeza.player.data.model.ChannelContentType
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VodMetadataLookup {
    private const val TAG = "DorbeZaVod"

    /**
     * Shared by all callers, with no eviction, so it grows with each distinct successful lookup
     * for the life of the process.
     */
    private val cache = ConcurrentHashMap<String, VodMetadata>()

    suspend fun find(
        rawTitle: String,
        groupTitle: String?,
        contentType: ChannelContentType
    ): VodMetadata? = withContext(Dispatchers.IO) {
        val title = cleanSearchTitle(rawTitle)
        if (title.isBlank()) return@withContext null
        // The content type is part of the key, so the same title looked up as a series and as a
        // movie is fetched and cached separately.
        val key = "${contentType.name}:$title"
        cache[key]?.let { return@withContext it }
        // Sources are tried in order; a failing source falls through to the next one.
        val metadata = runCatching { fetchAppleMetadata(title, contentType) }.getOrNull()
            ?: runCatching { fetchImdbMatch(title) }.getOrNull()
            ?: runCatching { fetchWikipediaSummary(title) }.getOrNull()
            ?: return@withContext null
        // The YouTube link is built from the title the source returned, not from the cleaned
        // search title.
        val result = if (metadata.trailerUrl == null) {
            metadata.copy(trailerUrl = youtubeTrailerUrl(metadata.title))
        } else {
            metadata
        }
        cache[key] = result
        result
    }

    private fun fetchAppleMetadata(title: String, contentType: ChannelContentType): VodMetadata? {
        // Series searches ask for episodes, which is why the series branches below prefer
        // collectionName over trackName.
        val media = if (contentType == ChannelContentType.SERIES) "tvShow" else "movie"
        val entity = if (contentType == ChannelContentType.SERIES) "tvEpisode" else "movie"
        val encoded = URLEncoder.encode(title, "UTF-8")
        val url = URL(
            "https://itunes.apple.com/search?term=$encoded&country=gb&media=$media&entity=$entity&limit=12"
        )
        val root = JSONObject(readUrl(url))
        val results = root.optJSONArray("results") ?: return null
        // Each result is scored against the search title, and those under 60 are dropped.
        // maxByOrNull keeps the first of any tied top scores.
        val best = (0 until results.length())
            .mapNotNull { index -> results.optJSONObject(index) }
            .mapNotNull { item ->
                val candidate = if (contentType == ChannelContentType.SERIES) {
                    item.optString("collectionName").ifBlank { item.optString("trackName") }
                } else {
                    item.optString("trackName").ifBlank { item.optString("collectionName") }
                }
                titleMatchScore(title, candidate) to item
            }
            .filter { it.first >= 60 }
            .maxByOrNull { it.first }
            ?.second
            ?: return null

        // The artwork link is upscaled by rewriting its size token. Anything that does not start
        // with "http", including an empty string, becomes null.
        val artwork = best.optString("artworkUrl100")
            .replace("100x100bb", "1000x1500bb")
            .replace("100x100", "1000x1500")
            .takeIf { it.startsWith("http") }
        // A missing duration reads as 0, which leaves runtime null below.
        val runtime = best.optInt("trackTimeMillis", 0).toLong()
        val canonicalTitle = if (contentType == ChannelContentType.SERIES) {
            best.optString("collectionName").ifBlank { title }
        } else {
            best.optString("trackName").ifBlank { title }
        }
        return VodMetadata(
            title = canonicalTitle,
            posterUrl = artwork,
            year = best.optString("releaseDate").takeIf { it.length >= 4 }?.take(4),
            runtime = runtime.takeIf { it > 0L }?.let(::formatRuntime),
            genre = best.optString("primaryGenreName").takeIf { it.isNotBlank() },
            rating = best.optString("contentAdvisoryRating").takeIf { it.isNotBlank() },
            description = best.optString("longDescription").ifBlank { best.optString("shortDescription") }.takeIf { it.isNotBlank() },
            trailerUrl = best.optString("previewUrl").takeIf { it.startsWith("http") }
        )
    }

    private fun fetchImdbMatch(title: String): VodMetadata? {
        // The query keeps only letters, digits and single underscores. For example, "The Matrix:
        // Reloaded" becomes "the_matrix_reloaded", and its first character "t" forms the path
        // segment.
        val normalizedQuery = title
            .lowercase(Locale.UK)
            .filter { it.isLetterOrDigit() || it == ' ' }
            .trim()
            .replace(Regex("\\s+"), "_")
        // This is blank when the title held no letters or digits, and first() below would throw on
        // an empty string.
        if (normalizedQuery.isBlank()) return null
        val firstCharacter = normalizedQuery.first()
        val url = URL("https://v3.sg.media-imdb.com/suggestion/$firstCharacter/$normalizedQuery.json")
        val root = JSONObject(readUrl(url))
        val results = root.optJSONArray("d") ?: return null
        val best = (0 until results.length())
            .mapNotNull { index -> results.optJSONObject(index) }
            .mapNotNull { item ->
                val candidate = item.optString("l")
                val imageUrl = item.optJSONObject("i")?.optString("imageUrl").orEmpty()
                // Only entries with a poster hosted on the IMDb image CDN are usable.
                if (imageUrl.startsWith("https://m.media-amazon.com/")) {
                    titleMatchScore(title, candidate) to item
                } else {
                    null
                }
            }
            .filter { it.first >= 60 }
            .maxByOrNull { it.first }
            ?.second
            ?: return null

        val canonicalTitle = best.optString("l").ifBlank { title }
        val poster = best.optJSONObject("i")?.optString("imageUrl")
        // The literal text "null" is treated as a missing year.
        val year = best.optString("y").takeIf { it.isNotBlank() && it != "null" }
        val stars = best.optString("s").takeIf { it.isNotBlank() }
        return VodMetadata(canonicalTitle, poster, year, null, null, null, null, stars, null)
    }

    private fun fetchWikipediaSummary(title: String): VodMetadata? {
        // Wikipedia page titles use underscores for spaces.
        val slug = URLEncoder.encode(title.replace(' ', '_'), "UTF-8").replace("+", "%20")
        val url = URL("https://en.wikipedia.org/api/rest_v1/page/summary/$slug")
        val root = JSONObject(readUrl(url))
        // Only ordinary article pages are accepted, so other summary types such as disambiguation
        // pages yield null.
        if (root.optString("type") != "standard") return null
        val canonicalTitle = root.optString("title").ifBlank { title }
        // The returned title can differ from the requested one, so it is scored again and rejected
        // below 60.
        if (titleMatchScore(title, canonicalTitle) < 60) return null
        val poster = root.optJSONObject("originalimage")?.optString("source")?.takeIf { it.startsWith("http") }
            ?: root.optJSONObject("thumbnail")?.optString("source")?.takeIf { it.startsWith("http") }
        val description = root.optString("extract").takeIf { it.isNotBlank() }
        // Takes the first 19xx or 20xx year found, checking the short description first. For
        // example, "1999 film" gives "1999".
        val year = extractYear(root.optString("description") + " " + description.orEmpty())
        return VodMetadata(
            title = canonicalTitle,
            posterUrl = poster,
            description = description,
            year = year
        )
    }

    private fun youtubeTrailerUrl(title: String): String {
        val query = URLEncoder.encode("$title official trailer", "UTF-8")
        return "https://www.youtube.com/results?search_query=$query"
    }

    /**
     * Non-success responses and timeouts throw from inputStream. find turns these exceptions into
     * a fall-through to the next source.
     */
    private fun readUrl(url: URL): String {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            // Each limit is 4 seconds, so one source can take up to about 8 seconds.
            connectTimeout = 4_000
            readTimeout = 4_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "DorbeZa/1.9.6")
        }
        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns 100 for equal normalized titles and 75 when one title contains the other as a
     * substring. Otherwise it returns the percentage of the expected title's words longer than two
     * letters that the candidate shares. For example, "lord of the rings" has the words {lord,
     * the, rings}, and "the rings of power" shares two of them, giving 200/3 = 66.
     */
    private fun titleMatchScore(expected: String, candidate: String): Int {
        val expectedItems = normalizedTitle(expected)
        val candidateItems = normalizedTitle(candidate)
        if (expectedItems.isBlank() || candidateItems.isBlank()) return 0
        if (expectedItems == candidateItems) return 100
        if (expectedItems in candidateItems || candidateItems in expectedItems) return 75

        val expectedTerms = expectedItems.split(' ').filter { it.length > 2 }.toSet()
        val candidateTerms = candidateItems.split(' ').filter { it.length > 2 }.toSet()
        // An expected title made only of one- and two-letter words scores 0 unless it matched
        // above.
        if (expectedTerms.isEmpty()) return 0
        val common = expectedTerms.intersect(candidateTerms).size
        return (common * 100) / expectedTerms.size
    }

    /**
     * Example: "UK | Movie Name (2019) 1080p.mkv" becomes "Movie Name". A trailing file
     * extension is dropped, then a short upper-case prefix ending in "|", or in "-" or ":"
     * followed by a space, quality tags and a bracketed
     * year. If nothing survives, the trimmed raw title is used.
     */
    internal fun cleanSearchTitle(raw: String): String =
        raw.replace(Regex("\\.[A-Za-z][A-Za-z0-9]{1,3}$"), "")
            .replace(Regex("^\\s*[A-Z0-9]{1,8}\\s*(\\|\\s*|[-:]\\s+)"), "")
            .replace(Regex("\\b(2160p|1080p|720p|4k|uhd|fhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\([^)]*\\b(19|20)\\d{2}\\b[^)]*\\)"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { raw.trim() }

    /**
     * Any character outside a-z, 0-9 and space becomes a space, so accented letters split words.
     */
    private fun normalizedTitle(value: String): String =
        value.lowercase(Locale.UK)
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Seconds are dropped by integer division. For example, 8,100,000 ms is 135 minutes, giving
     * "2h 15m", while 2,700,000 ms gives "45m".
     */
    private fun formatRuntime(milliseconds: Long): String {
        val totalMinutes = milliseconds / 60_000L
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0) "${hours}h ${minutes}m" else "${totalMinutes}m"
    }

    private fun extractYear(text: String): String? =
        Regex("\\b(19|20)\\d{2}\\b").find(text)?.value
}
