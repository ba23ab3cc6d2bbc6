package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import java.util.Locale

private const val ALL_GROUPS_FILTER = "__DORBEZA_ALL_GROUPS__"

/**
 * Bundles every state field held by the key; as a data class, two states with the same values give
 * equal keys.
 */
fun AppUiState.browseQueryKey(): BrowseQueryKey =
    BrowseQueryKey(
        playlistId = selectedPlaylistId,
        playlistGroups = selectedPlaylistGroups,
        group = selectedGroup,
        query = query,
        section = contentSection,
        pinSet = parentalPinSet,
        unlocked = parentalUnlocked,
        parentalGroups = parentalGroups,
    )

/**
 * Lowercases, removes whole-word quality and release tags, then collapses spaces, e.g. "Film 1080p
 * WEB-DL" becomes "film". Word boundaries keep "hdtv" intact.
 */
private fun String.normalizedProgressText(): String =
    lowercase(Locale.UK)
        .replace(Regex("\\b(2160p|1080p|720p|4k|uhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\\b"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Result lies in 0 until size for a positive size, e.g. -1.floorMod(5) is 4; a size of zero throws
 * ArithmeticException.
 */
private fun Int.floorMod(size: Int): Int = ((this % size) + size) % size

private fun ContentSection.toChannelContentType(): ChannelContentType =
    when (this) {
        ContentSection.LIVE -> ChannelContentType.LIVE
        ContentSection.MOVIES -> ChannelContentType.MOVIE
        ContentSection.SERIES -> ChannelContentType.SERIES
        // Sport has no content type of its own; it is live channels picked out by group or name.
        ContentSection.SPORT -> ChannelContentType.LIVE
    }

private fun ChannelFavouriteRow.matchesContentSection(section: ContentSection): Boolean =
    when (section) {
        ContentSection.LIVE -> contentType == ChannelContentType.LIVE
        ContentSection.MOVIES -> contentType == ChannelContentType.MOVIE
        ContentSection.SERIES -> contentType == ChannelContentType.SERIES
        // A null group title counts as empty, so only the channel name decides.
        ContentSection.SPORT -> contentType == ChannelContentType.LIVE && (
            isSportGroup(groupTitle ?: "") || isSportGroup(name)
        )
    }

private fun String.isAdultGroup(): Boolean {
    val clean = lowercase(Locale.UK)

    return clean.contains("for adults") ||
        clean.contains("adult") ||
        clean.contains("18+") ||
        clean.contains("xxx") ||
        clean.contains("porn") ||
        clean.contains("sex") ||
        clean.contains("erotic") ||
        clean.contains("onlyfans")
}

/**
 * Blocks only while a PIN is set and not unlocked; a null group is never blocked. The group is
 * trimmed before comparing with the parental list, but list entries are not.
 */
private fun parentalBlocks(state: AppUiState, group: String?): Boolean =
    state.parentalPinSet &&
        !state.parentalUnlocked &&
        group != null &&
        (group.isAdultGroup() || state.parentalGroups.any { it.equals(group.trim(), ignoreCase = true) })

private fun isSportGroup(group: String): Boolean = group.isSportGroup()

private fun String.isSportGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    return listOf(
        "sport",
        "sports",
        "football",
        "soccer",
        "tennis",
        "golf",
        "cricket",
        "rugby",
        "boxing",
        "ufc",
        "f1",
        "formula",
        "racing",
        "dazn",
        "sky sports",
        "espn",
        "bein",
        "premier",
    ).any { clean.contains(it) }
}

private fun String.isLinearMovieChannelGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    // The padded " ppv", "ppv " and " channel" need a neighbouring space; the regex needs a
    // country code followed by "|", ":" or "-".
    return clean.contains("sky cinema") ||
        clean.contains(" ppv") ||
        clean.contains("ppv ") ||
        clean.contains("on air") ||
        clean.contains("24/7") ||
        clean.contains("live tv") ||
        clean.contains(" channel") ||
        clean.contains(Regex("\\b(uk|us|usa|ca|au|nz|ie)\\s*[|:-]", RegexOption.IGNORE_CASE))
}

private fun String.isAdultVodGroup(): Boolean {
    val clean = lowercase(Locale.UK)

    return clean.contains("for adults") ||
        clean.contains("adult") ||
        clean.contains("18+") ||
        clean.contains("xxx") ||
        clean.contains("porn") ||
        clean.contains("sex") ||
        clean.contains("erotic") ||
        clean.contains("onlyfans")
}

private fun String.movieGroupRank(): Int {
    val clean = lowercase(Locale.UK)
    val year = Regex("\\b(20\\d{2})\\b").find(clean)?.value?.toIntOrNull()
    // First matching branch wins. Year ranks run 10 to 60, e.g. "top 2024" gives 21, so they
    // always sort before 80.
    return when {
        // Year-tagged multi-language top lists; a newer year gives a lower rank.
        clean.contains("[multi-lang]") && clean.contains("top") && year != null -> 10 + (2035 - year).coerceIn(0, 50)
        "multi-lang" in clean && "top" in clean && year != null -> 10 + (2035 - year).coerceIn(0, 50)
        "[multi-lang]" in clean && "movie" in clean -> 80
        "multi-lang" in clean && "movie" in clean -> 80
        "new release" in clean -> 90
        "netflix" in clean -> 100
        "disney" in clean -> 110
        "christmas" in clean -> 120
        "collection" in clean -> 130
        // Only reached when no earlier branch matched.
        isAdultGroup() -> 900
        else -> 300
    }
}

// English language/country codes as a standalone segment, delimited by
// "|", ":", "-", whitespace or the ends of the text, so short codes never
// match inside longer words.
private val VOD_ENGLISH_MARKER = Regex("(^|[|:\\-\\s])(en|uk|us|usa|gb|ca|au|nz|ie)(?=$|[|:\\-\\s])")

// Non-English country codes as a standalone "|code|" segment; see vodLanguageRank().
private val VOD_NON_ENGLISH_TAG = Regex("\\|\\s*(in|ir|ph|de|es|fr|it|ar|tr|ru|pt|pl|ro|gr|nl|hu|cz|se|no|dk|fi|br|mx|cn|kr|jp|th|vn|pk|af|il)\\s*\\|")
private val VOD_NON_ENGLISH_NAMES = listOf(
    "tamil", "telug", "malayalam", "kannada", "hindi", "punjabi", "bengali", "marathi",
    "bhojpuri", "urdu", "bollywood", "persian", "farsi", "arabic", "turkish", "kurdish",
    "somali", "russian", "polish", "romania", "hungar", "greek", "german", "deutsch",
    "french", "spanish", "espanol", "latino", "italian", "portug", "brasil", "dutch",
    "swedish", "norweg", "danish", "finnish", "albania", "balkan", "exyu", "ex-yu",
    "chinese", "korean", "japanese", "thai", "vietnam", "indonesi", "afghan", "nepali", "sinhala",
)

/**
 * 0 = has an English marker or no language marker at all, 1 = has a non-English marker.
 * An English marker wins over any non-English one.
 */
private fun String.vodLanguageRank(): Int {
    val clean = lowercase(Locale.UK)
    val hasEnglish = clean.contains("english") || VOD_ENGLISH_MARKER.containsMatchIn(clean)
    if (hasEnglish) return 0
    if (VOD_NON_ENGLISH_TAG.containsMatchIn(clean)) return 1
    if (VOD_NON_ENGLISH_NAMES.any { it in clean }) return 1
    return 0
}

/**
 * E.g. "  Sky   Sports " becomes "sky sports".
 */
private fun String.normalizedGroupKey(): String =
    trim().replace(Regex("\\s+"), " ").lowercase(Locale.UK)
