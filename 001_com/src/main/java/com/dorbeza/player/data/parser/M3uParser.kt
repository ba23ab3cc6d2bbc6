/*
 * Turns M3U playlist text into channel records by reading it line by line. parsePlaylist feeds
 * each line to a LineParser, which holds the latest #EXTINF metadata until a stream line arrives
 * and then emits one ParsedChannel combining the two. The #EXTM3U header supplies the guide URL.
 * Companion helpers read quoted or bare attributes, the title and the duration, and guess each
 * entry's content type from keyword rules checked in a fixed priority.
 */
package com.dorbeza.player.data.parser

import com.dorbeza.player.data.model.ChannelContentType
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

class M3uParser {

    /**
     * Looks only at the first line starting with #EXTM3U and tries url-tvg, then x-tvg-url, then
     * tvg-url; returns null when there is no such header or none of the keys is present.
     */
    fun detectEpgUrl(content: String): String? {
        val header = content.lineSequence()
            .firstOrNull { it.trim().startsWith("#EXTM3U", ignoreCase = true) }
            ?: return null
        return header.attr("url-tvg")
            ?: header.attr("x-tvg-url")
            ?: header.attr("tvg-url")
    }

    /**
     * Keeps only the channels and drops the guide URL and the sawContent flag.
     */
    fun parse(content: String): List<ParsedChannel> = parsePlaylist(content.lineSequence()).channels

    /**
     * Each line is read once in order, so a lazily read sequence works. sawContent lets a caller
     * tell input with no non-blank lines from input that has lines but yields no channels.
     */
    fun parsePlaylist(lines: Sequence<String>): ParsedM3uPlaylist {
        val parser = LineParser()
        val channels = mutableListOf<ParsedChannel>()
        lines.forEach { line -> parser.accept(line)?.let { channels += it } }
        return ParsedM3uPlaylist(channels = channels, epgUrl = parser.epgUrl, sawContent = parser.sawContent)
    }

    /**
     * Holds state between calls, so lines must be fed in file order: a stream line takes its
     * metadata from the most recent #EXTINF.
     */
    class LineParser {
        /**
         * Set by an #EXTINF line and cleared when a stream line uses it; a second #EXTINF before
         * any stream replaces the first.
         */
        private var pending: ExtInf? = null

        var epgUrl: String? = null

        /**
         * Becomes true on the first non-blank line, even if that line is only a comment.
         */
        var sawContent: Boolean = false

        fun accept(rawLine: String): ParsedChannel? {
            val line = rawLine.trim()
            if (line.isEmpty()) return null
            sawContent = true

            if (line.startsWith("#EXTM3U", ignoreCase = true)) {
                // The first URL found is kept, so a later header cannot replace it.
                epgUrl = epgUrl
                    ?: line.attr("url-tvg")
                    ?: line.attr("x-tvg-url")
                    ?: line.attr("tvg-url")
                return null
            }

            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                pending = parseExtInf(line)
                return null
            }

            // Other directives, such as #EXTGRP, are skipped without clearing pending.
            if (line.startsWith("#")) return null
            if (!isProbablyStreamUrl(line, hasPending = pending != null)) return null

            val info = pending
            pending = null
            val displayName = info?.displayName?.takeIf { it.isNotBlank() }
                ?: line.substringAfterLast('/').substringBefore('?').ifBlank { "Untitled stream" }

            return ParsedChannel(
                name = displayName,
                streamUrl = line,
                logoUrl = info?.logoUrl,
                groupTitle = info?.groupTitle?.takeIf { it.isNotBlank() },
                tvgId = info?.tvgId?.takeIf { it.isNotBlank() },
                tvgName = info?.tvgName?.takeIf { it.isNotBlank() },
                contentType = inferContentType(
                    streamUrl = line,
                    groupTitle = info?.groupTitle,
                    displayName = displayName,
                    durationSeconds = info?.durationSeconds,
                ),
            )
        }
    }

    /**
     * Raw attribute values that may be blank; accept turns blank group, tvg-id and tvg-name into
     * null.
     */
    private data class ExtInf(
        val displayName: String,
        val durationSeconds: Long?,
        val logoUrl: String?,
        val groupTitle: String?,
        val tvgId: String?,
        val tvgName: String?,
    )

    companion object {
        private fun parseExtInf(line: String): ExtInf {
            // The name is the text after the first comma outside quoted attribute values. With no
            // comma it is empty and later falls back to the URL.
            val name = extInfTitle(line).trim()
            return ExtInf(
                displayName = name,
                durationSeconds = extInfDurationSeconds(line),
                logoUrl = line.attr("tvg-logo"),
                groupTitle = line.attr("group-title"),
                tvgId = line.attr("tvg-id"),
                tvgName = line.attr("tvg-name"),
            )
        }

        /**
         * Quotes toggle a flag, so commas inside values are skipped: `#EXTINF:-1 tvg-name="A,
         * B",Chan` returns "Chan". If no comma lies outside quotes, the text after the last comma
         * is returned instead.
         */
        private fun extInfTitle(line: String): String {
            var inQuotes = false
            line.forEachIndexed { i, c ->
                if (c == '"') inQuotes = !inQuotes
                else if (c == ',' && !inQuotes) return line.substring(i + 1)
            }
            return line.substringAfterLast(',', "")
        }

        // A line after #EXTINF is always a stream; otherwise it needs a path or a URI scheme prefix.
        private fun isProbablyStreamUrl(line: String, hasPending: Boolean): Boolean {
            // The scheme pattern accepts any token that starts with a letter and is followed by a
            // colon, such as "rtsp:" or "udp:".
            return hasPending ||
                line.startsWith("//") ||
                line.startsWith("/") ||
                line.contains(Regex("^[A-Za-z][A-Za-z0-9+.-]*:"))
        }

        private fun inferContentType(
            streamUrl: String,
            groupTitle: String?,
            displayName: String,
            durationSeconds: Long?,
        ): ChannelContentType {
            // Only URLs that OkHttp can parse (http or https) are reduced to their path; anything
            // else is matched as the whole string. A fixed locale keeps lowercasing the same on
            // every device.
            val path = runCatching { streamUrl.toHttpUrlOrNull()?.encodedPath ?: streamUrl }
                .getOrDefault(streamUrl)
                .lowercase(Locale.UK)
            val group = groupTitle.orEmpty().lowercase(Locale.UK)
            val title = displayName.lowercase(Locale.UK)

            // These keyword checks run before the path checks, so a "/movie/" URL in a "Sports"
            // group is still LIVE.
            if (group.isAdultBucket() || title.isAdultBucket()) return ChannelContentType.LIVE
            if (group.isSportBucket() || title.isSportBucket()) return ChannelContentType.LIVE
            if (title.isSeriesCollectionBucket()) return ChannelContentType.LIVE
            if (path.contains("/series/")) return ChannelContentType.SERIES
            if (path.contains("/movie/") || path.contains("/movies/") || path.contains("/vod/")) return ChannelContentType.MOVIE

            // Weaker signals in priority order. "Show S01E02" is SERIES even in a movie group, and
            // a positive #EXTINF duration alone gives MOVIE, while -1 falls through to LIVE.
            return when {
                title.hasStrongEpisodeMarker() -> ChannelContentType.SERIES
                group.isStrongSeriesGroup() -> ChannelContentType.SERIES
                group.isStrongMovieGroup() -> ChannelContentType.MOVIE
                group.isLinearTvBucket() -> ChannelContentType.LIVE
                path.contains("/live/") -> ChannelContentType.LIVE
                group.hasSeriesMarker() -> ChannelContentType.SERIES
                group.hasMovieMarker() -> ChannelContentType.MOVIE
                durationSeconds != null && durationSeconds > 0L -> ChannelContentType.MOVIE
                else -> ChannelContentType.LIVE
            }
        }

        /**
         * Callers pass lowercased text, and the plain checks are substring matches, so "filmore"
         * counts. Only "vod" needs word boundaries.
         */
        internal fun String.hasMovieMarker(): Boolean {
            return contains(Regex("\\bvod\\b")) ||
                contains("movie") ||
                contains("movies") ||
                contains("film") ||
                contains("films")
        }

        internal fun String.hasSeriesMarker(): Boolean {
            return contains("series") ||
                contains("tv series") ||
                contains("season") ||
                contains("episode") ||
                contains("boxset") ||
                contains("box set")
        }

        /**
         * Matches "S1E2", "s01 e05" or "1x03". A resolution like "1920x1080" does not match,
         * because the digit runs are too long to sit between word boundaries.
         */
        private fun String.hasStrongEpisodeMarker(): Boolean {
            return contains(Regex("\\bS\\d{1,2}\\s*E\\d{1,3}\\b", RegexOption.IGNORE_CASE)) ||
                contains(Regex("\\b\\d{1,2}x\\d{1,3}\\b", RegexOption.IGNORE_CASE))
        }

        /**
         * The year pattern matches text such as "top 10 of 2024".
         */
        internal fun String.isStrongMovieGroup(): Boolean {
            return hasMovieMarker() ||
                contains("[multi-lang]") ||
                contains("multi-lang") ||
                contains(Regex("\\btop\\b.*\\b20\\d{2}\\b")) ||
                contains("new release") ||
                contains("christmas") ||
                contains("collection")
        }

        internal fun String.isStrongSeriesGroup(): Boolean {
            return hasSeriesMarker() || contains("tv show") || contains("shows")
        }

        /**
         * The space-padded tokens need neighbouring text, so a group that begins with "live" fails
         * the " live " check. The country pattern matches prefixes like "uk |" or "us:".
         */
        internal fun String.isLinearTvBucket(): Boolean {
            return contains("sky cinema") ||
                contains(" ppv") ||
                contains("ppv ") ||
                contains("on air") ||
                contains("24/7") ||
                contains(" live ") ||
                contains("live tv") ||
                contains(" channel") ||
                contains(Regex("\\b(uk|us|usa|ca|au|nz|ie)\\s*[|:-]", RegexOption.IGNORE_CASE))
        }

        /**
         * Needs both a numbered season, such as "series 3", and a source name such as "iplayer";
         * either one alone is not enough.
         */
        private fun String.isSeriesCollectionBucket(): Boolean {
            return contains(Regex("\\b(serie|series|season)\\s+\\d+\\b", RegexOption.IGNORE_CASE)) &&
                (contains("prime video") || contains("iplayer") || contains("box set") || contains("boxset"))
        }

        /**
         * Substring matching, so short keys hit inside longer words; for example, "being" contains
         * "bein".
         */
        internal fun String.isSportBucket(): Boolean {
            return listOf(
                "sport",
                "sports",
                "football",
                "soccer",
                "basketball",
                "baseball",
                "hockey",
                "tennis",
                "golf",
                "cricket",
                "rugby",
                "boxing",
                "ufc",
                "formula",
                "racing",
                "dazn",
                "sky sports",
                "espn",
                "bein",
                "premier league",
            ).any { contains(it) }
        }

        /**
         * Any match here makes inferContentType return LIVE before every other rule.
         */
        internal fun String.isAdultBucket(): Boolean {
            return contains("for adults") ||
                contains("adult") ||
                contains("18+") ||
                contains("xxx") ||
                contains("porn") ||
                contains("sex") ||
                contains("erotic") ||
                contains("onlyfans")
        }

        /**
         * "#EXTINF:-1" gives -1, "#EXTINF:5400.7" gives 5400 because the fraction is truncated,
         * and a line with no number gives null.
         */
        private fun extInfDurationSeconds(line: String): Long? {
            return Regex("""#EXTINF\s*:\s*([-+]?\d+(?:\.\d+)?)""", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
                ?.toDoubleOrNull()
                ?.toLong()
        }

        /**
         * A quoted value wins: tvg-logo="a b.png" returns "a b.png". An unquoted value stops at
         * whitespace or a comma. The key is matched case-insensitively.
         */
        private fun String.attr(key: String): String? {
            val escapedKey = Regex.escape(key)
            return Regex("""\b$escapedKey\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)
                .find(this)
                ?.groupValues
                ?.get(1)
                ?: Regex("""\b$escapedKey\s*=\s*([^\s,]+)""", RegexOption.IGNORE_CASE)
                    .find(this)
                    ?.groupValues
                    ?.get(1)
        }
    }
}
