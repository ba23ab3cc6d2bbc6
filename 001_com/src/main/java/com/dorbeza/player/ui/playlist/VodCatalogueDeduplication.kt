package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import java.util.Locale

private val VOD_FILE_EXTENSION = Regex("""\.(mkv|mp4|avi|ts)$""", RegexOption.IGNORE_CASE)
private val VOD_QUALITY_TOKEN = Regex("""\b(4k|uhd|fhd|hd|sd|1080p|720p|x264|x265|h264|h265)\b""", RegexOption.IGNORE_CASE)
private val VOD_LANGUAGE_TAG = Regex("""\[(?:multi-lang|[a-z-]{2,16})]""", RegexOption.IGNORE_CASE)
private val VOD_RELEASE_YEAR = Regex("""\b(?:19|20)\d{2}\b""")
private val VOD_SEASON_QUALIFIER = Regex("""\b(?:season\s*\d+|s\d{1,2})\b""", RegexOption.IGNORE_CASE)
private val VOD_LEADING_LANGUAGE_TAG = Regex(
    """^(?:(?:\[[a-z-]{2,16}])|(?:[a-z-]{2,16}\s*\|))\s*""",
    RegexOption.IGNORE_CASE
)
private val VOD_NON_TITLE_CHARACTER = Regex("""[^\p{L}\p{N}]+""")

/** Normalised title with tags, years and quality markers removed; falls back to the row id when nothing is left. */
internal fun ChannelFavouriteRow.vodCatalogueTitleKey(): String {
    // Order matters: the extension goes first so the following tokens can match at the end. The
    // leading tag, including its "xx |" form, goes before the bracketed tags. Lowercasing comes
    // after the case-insensitive removals.
    val normalised = name
        .replace(VOD_FILE_EXTENSION, "")
        .replace(VOD_LEADING_LANGUAGE_TAG, "")
        .replace(VOD_LANGUAGE_TAG, "")
        .replace(VOD_RELEASE_YEAR, "")
        .replace(VOD_SEASON_QUALIFIER, "")
        .replace(VOD_QUALITY_TOKEN, "")
        .lowercase(Locale.UK)
        .replace(VOD_NON_TITLE_CHARACTER, " ")
        .trim()
    // Rows that normalise to nothing get an id-based key instead of all sharing one empty key.
    return normalised.ifBlank { "channel-$id" }
}

internal fun deduplicateVodTitles(items: List<ChannelFavouriteRow>): List<ChannelFavouriteRow> {
    val seen = HashSet<String>(items.size)
    // HashSet.add is false for a repeated key, so the first row with each title wins and order is
    // kept.
    return items.filter { seen.add(it.vodCatalogueTitleKey()) }
}

/**
 * Builds rails after globally removing repeated titles: a title shown in an earlier
 * rail is skipped in every later one, and rails left empty are dropped.
 */
internal fun buildDistinctVodRails(
    candidates: List<Pair<String, List<ChannelFavouriteRow>>>,
    limitPerRail: Int
): List<Pair<String, List<ChannelFavouriteRow>>> {
    // Shared across rails, so an earlier rail claims a title before later ones.
    val shownTitles = HashSet<String>()
    return candidates.mapNotNull { (title, items) ->
        val unique = items
            .asSequence()
            .filter { shownTitles.add(it.vodCatalogueTitleKey()) }
            .take(limitPerRail)
            .toList()
        if (unique.isEmpty()) null else title to unique
    }
}
