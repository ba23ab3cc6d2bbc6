/*
 * Builds display metadata for a VOD title by cleaning the raw title, querying the iTunes search
 * API, the IMDb suggestion endpoint and the Wikipedia REST summary endpoint in turn on the IO
 * dispatcher, then merging their fields with a fixed priority for each field. A source that throws
 * simply contributes null: Apple and IMDb failures are printed, while Wikipedia failures are
 * dropped silently. A result from any source is used only if its title scores at least 60 in
 * titleMatchScore. Merged results are kept in a concurrent map shared by all callers, keyed by
 * content type and the lower-cased cleaned title.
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
     * Entries are only ever added here, and a result is stored even when every source failed,
     * because find always builds a VodMetadata that falls back to the cleaned title.
     */
    private val cache = ConcurrentHashMap<String, VodMetadata>()

    suspend fun find(
        rawTitle: String,
        groupTitle: String?,
        contentType: ChannelContentType,
    ): VodMetadata? = withContext(Dispatchers.IO) {
        val literalTitle = cleanSearchTitle(rawTitle)
        val cacheKey = "${contentType.name}|${literalTitle.lowercase(Locale.UK)}"
        // A cache hit returns before any network call, so a repeated lookup costs nothing.
        cache[cacheKey]?.let { return@withContext it }

        // The sources are fetched one after another rather than in parallel, so the worst case is
        // the sum of their timeouts.
        val apple = runCatching { fetchAppleMetadata(literalTitle, contentType) }
            .onFailure { println("$TAG: Apple metadata unavailable for $literalTitle $it") }
            .getOrNull()
        val imdb = runCatching { fetchImdbMatch(literalTitle) }
            .onFailure { println("$TAG: IMDb artwork unavailable for $literalTitle $it") }
            .getOrNull()
        // Series pages are often disambiguated, so try the usual suffixes when the plain title has no match.
        val wiki = runCatching { fetchWikipediaSummary(literalTitle) }.getOrNull()
            ?: if (contentType == ChannelContentType.SERIES) {
                // The sequence is lazy, so the plain "(TV series)" page is requested only when the
                // "(American TV series)" page gives nothing.
                sequenceOf("$literalTitle (American TV series)", "$literalTitle (TV series)")
                    .mapNotNull { candidate -> runCatching { fetchWikipediaSummary(candidate) }.getOrNull() }
                    .firstOrNull()
            } else {
                null
            }

        // Each field takes the first non-null source in its own order. Year falls back to the raw
        // title, which still holds the bracketed year that cleaning removed: for example, "Heat
        // (1995)" gives "1995" when no source answers.
        val title = apple?.title ?: imdb?.title ?: wiki?.title ?: literalTitle
        val artworkUrl = imdb?.artworkUrl ?: apple?.artworkUrl ?: wiki?.artworkUrl
        val year = apple?.year ?: imdb?.year ?: wiki?.year ?: extractYear(rawTitle)
        val runtime = apple?.runtime ?: wiki?.runtime
        // The group title is the last resort for genre, so the genre can be a playlist group name.
        val genre = apple?.genre ?: wiki?.genre ?: groupTitle
        val certification = apple?.certification ?: wiki?.certification
        val overview = apple?.overview ?: wiki?.overview
        val cast = imdb?.cast ?: wiki?.cast
        // A YouTube search link is the fallback, so trailerUrl is never null.
        val trailerUrl = apple?.trailerUrl ?: youtubeTrailerUrl(title)

        VodMetadata(
            title = title,
            artworkUrl = artworkUrl,
            year = year,
            runtime = runtime,
            genre = genre,
            certification = certification,
            overview = overview,
            cast = cast,
            trailerUrl = trailerUrl,
        ).also { metadata -> cache[cacheKey] = metadata }
    }

    /**
     * Series search tvShow episodes and read collectionName first; other content types search
     * movies and read trackName first. The highest score of at least 60 wins, and maxByOrNull
     * keeps the earliest result on a tie.
     */
    private fun fetchAppleMetadata(query: String, contentType: ChannelContentType): VodMetadata? {
        val media = if (contentType == ChannelContentType.SERIES) "tvShow" else "movie"
        val entity = if (contentType == ChannelContentType.SERIES) "tvEpisode" else "movie"
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = URL("${metadataHost("https://itunes.apple.com")}/search?term=$encoded&country=gb&media=$media&entity=$entity&limit=12")
        val json = JSONObject(readUrl(url))
        val results = json.optJSONArray("results") ?: return null
        val best = (0 until results.length())
            .mapNotNull { index -> results.optJSONObject(index) }
            .mapNotNull { item ->
                val itemTitle = if (contentType == ChannelContentType.SERIES) {
                    item.optString("collectionName").ifBlank { item.optString("trackName") }
                } else {
                    item.optString("trackName").ifBlank { item.optString("collectionName") }
                }
                val score = titleMatchScore(query, itemTitle)
                if (score >= 60) score to item else null
            }
            .maxByOrNull { it.first }
            ?.second
            ?: return null
        // Ask for a larger poster than the 100px thumbnail the search returns.
        val artwork = best.optString("artworkUrl100").replace("100x100bb", "1000x1500bb").replace("100x100", "1000x1500")
        return VodMetadata(
            title = if (contentType == ChannelContentType.SERIES) best.optString("collectionName").ifBlank { query } else best.optString("trackName").ifBlank { query },
            artworkUrl = artwork.takeIf { it.startsWith("http") },
            year = best.optString("releaseDate").takeIf { it.length >= 4 }?.take(4),
            runtime = best.optInt("trackTimeMillis", 0).takeIf { it > 0 }?.toLong()?.let { milliseconds -> formatRuntime(milliseconds) },
            genre = best.optString("primaryGenreName").takeIf { it.isNotBlank() },
            certification = best.optString("contentAdvisoryRating").takeIf { it.isNotBlank() },
            overview = best.optString("longDescription").ifBlank { best.optString("shortDescription") }.takeIf { it.isNotBlank() },
            cast = null,
            trailerUrl = best.optString("previewUrl").takeIf { it.startsWith("http") },
        )
    }

    /**
     * The query becomes a lower-case underscore path, so "The Matrix" requests
     * suggestion/t/the_matrix.json. Only candidates whose image is hosted under m.media-amazon.com
     * are considered.
     */
    private fun fetchImdbMatch(query: String): VodMetadata? {
        val normalized = query.lowercase(Locale.UK)
            .filter { it.isLetterOrDigit() || it == ' ' }
            .trim()
            .replace("\\s+".toRegex(), "_")
        // A title made only of punctuation becomes blank here, and first() would throw without
        // this check.
        if (normalized.isBlank()) return null
        val json = JSONObject(readUrl(URL("${metadataHost("https://v3.sg.media-imdb.com")}/suggestion/${normalized.first()}/$normalized.json")))
        val results = json.optJSONArray("d") ?: return null
        val best = (0 until results.length()).mapNotNull { index -> results.optJSONObject(index) }
            .mapNotNull { candidate ->
                val title = candidate.optString("l")
                val image = candidate.optJSONObject("i")?.optString("imageUrl").orEmpty()
                val score = titleMatchScore(query, title)
                if (image.startsWith("https://m.media-amazon.com/") && score >= 60) score to candidate else null
            }
            .maxByOrNull { it.first }?.second ?: return null
        // IMDb gives "y" as the year and "s" as the cast line; a literal "null" year is dropped.
        return VodMetadata(
            title = best.optString("l").ifBlank { query },
            artworkUrl = best.optJSONObject("i")?.optString("imageUrl"),
            year = best.optString("y").takeIf { it.isNotBlank() && it != "null" },
            runtime = null,
            genre = null,
            certification = null,
            overview = null,
            cast = best.optString("s").takeIf { it.isNotBlank() },
            trailerUrl = null,
        )
    }

    /**
     * Spaces become underscores, and the "+" that URLEncoder produces for any remaining space is
     * rewritten as %20. Any page whose type is not "standard" is rejected, as is any page whose
     * title scores below 60.
     */
    private fun fetchWikipediaSummary(query: String): VodMetadata? {
        val encodedTitle = URLEncoder.encode(query.replace(' ', '_'), "UTF-8").replace("+", "%20")
        val json = JSONObject(readUrl(URL("${metadataHost("https://en.wikipedia.org")}/api/rest_v1/page/summary/$encodedTitle")))
        if (json.optString("type") != "standard") return null
        val title = json.optString("title").ifBlank { query }
        if (titleMatchScore(query, title) < 60) return null
        val artwork = json.optJSONObject("originalimage")?.optString("source")?.takeIf { it.startsWith("http") }
            ?: json.optJSONObject("thumbnail")?.optString("source")?.takeIf { it.startsWith("http") }
        val overview = json.optString("extract").takeIf { it.isNotBlank() }
        val description = json.optString("description")
        // The year is the first 19xx or 20xx number found in the description or the extract, so it
        // may not be the release year.
        return VodMetadata(
            title = title,
            artworkUrl = artwork,
            year = extractYear("$description ${overview.orEmpty()}"),
            runtime = null,
            genre = null,
            certification = null,
            overview = overview,
            cast = null,
            trailerUrl = null,
        )
    }

    private fun youtubeTrailerUrl(title: String): String {
        val encoded = URLEncoder.encode("$title official trailer", "UTF-8")
        return "https://www.youtube.com/results?search_query=$encoded"
    }

    /**
     * Both timeouts are 4 seconds. An HTTP error status makes inputStream throw an IOException,
     * which the callers' runCatching turns into a missing source. The connection is disconnected
     * whether the read succeeds or fails.
     */
    private fun readUrl(url: URL): String {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 4_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "DorbeZa/1.9.3")
        }
        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Scores are 100 for equal normalised titles and 75 when one contains the other. Otherwise the
     * score is the share of the expected title's words longer than two letters that also appear in
     * the candidate, using integer division. For example, "star wars hope" against "star trek"
     * scores 1*100/3 = 33.
     */
    private fun titleMatchScore(expected: String, candidate: String): Int {
        val wanted = normalizedTitle(expected)
        val actual = normalizedTitle(candidate)
        if (wanted.isBlank() || actual.isBlank()) return 0
        if (wanted == actual) return 100
        if (wanted in actual || actual in wanted) return 75
        val wantedWords = wanted.split(' ').filter { it.length > 2 }.toSet()
        val actualWords = actual.split(' ').filter { it.length > 2 }.toSet()
        // This return also prevents a division by zero when every expected word has two letters or
        // fewer.
        if (wantedWords.isEmpty()) return 0
        val intersection = wantedWords.intersect(actualWords).size
        return intersection * 100 / wantedWords.size
    }

    /**
     * For example, "EN - Movie Name (2019) 1080p.mkv" loses ".mkv", then "EN - ", then "1080p",
     * then "(2019)", and becomes "Movie Name". The prefix pattern is case-sensitive and matches
     * only upper-case letters and digits.
     */
    internal fun cleanSearchTitle(raw: String): String {
        // This drops a trailing file extension, then a short prefix such as
        // "EN - ", quality tags and a bracketed year.
        val cleaned = raw.replace(Regex("\\.[A-Za-z0-9]{2,4}\\s*$"), "")
            .replace(Regex("^\\s*[A-Z0-9]{1,8}\\s*(\\|\\s*|[-:]\\s+)"), "")
            .replace(Regex("\\b(2160p|1080p|720p|4k|uhd|fhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\([^)]*\\b(19|20)\\d{2}\\b[^)]*\\)"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // If cleaning removes everything, as it would for a bare "1080p", the trimmed raw text is
        // searched instead.
        return cleaned.ifBlank { raw.trim() }
    }

    /** The -Ddorbeza.metadataBaseUrl server, where set, answers for every metadata host. */
    private fun metadataHost(host: String): String =
        System.getProperty("dorbeza.metadataBaseUrl")?.trim()?.trimEnd('/')?.takeIf(String::isNotBlank) ?: host

    /**
     * Every character outside a to z, 0 to 9 and space becomes a space, so "Spider-Man: No Way
     * Home" compares as "spider man no way home". Accented letters are also turned into spaces.
     */
    private fun normalizedTitle(value: String): String = value.lowercase(Locale.UK)
        .replace(Regex("[^a-z0-9 ]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Leftover seconds are truncated: 8,160,000 ms is 136 minutes and gives "2h 16m", while 45
     * minutes gives "45m".
     */
    private fun formatRuntime(milliseconds: Long): String {
        val totalMinutes = milliseconds / 60_000L
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
    }

    /**
     * The first standalone year from 1900 to 2099 is returned, so a number inside a title counts
     * too: "Blade Runner 2049" yields "2049".
     */
    internal fun extractYear(text: String): String? = Regex("\\b(19|20)\\d{2}\\b").find(text)?.value
}
