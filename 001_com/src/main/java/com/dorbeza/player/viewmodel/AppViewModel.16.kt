package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import java.util.Locale

private const val ALL_GROUPS_FILTER = "__DORBEZA_ALL_GROUPS__"

/**
 * Drops resolution, codec and release tags, then collapses spaces, so "Movie 1080p HEVC" and
 * "movie" give the same key.
 */
internal fun String.normalizedProgressText(): String =
    lowercase(Locale.UK)
        .replace(Regex("\\b(2160p|1080p|720p|4k|uhd|hdr|web[- .]?dl|bluray|x26[45]|hevc|multi|dubbed|hd)\\b"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Result is always in 0 until size, even for negative values: -1.floorMod(5) is 4. A size of zero
 * throws ArithmeticException.
 */
internal fun Int.floorMod(size: Int): Int = ((this % size) + size) % size

internal fun ContentSection.toChannelContentType(): ChannelContentType =
    when (this) {
        ContentSection.LIVE -> ChannelContentType.LIVE
        ContentSection.MOVIES -> ChannelContentType.MOVIE
        ContentSection.SERIES -> ChannelContentType.SERIES
        // Sport has no content type of its own; it is LIVE rows narrowed by group.
        ContentSection.SPORT -> ChannelContentType.LIVE
    }

private fun ChannelFavouriteRow.matchesContentSection(section: ContentSection): Boolean =
    when (section) {
        ContentSection.LIVE -> contentType == ChannelContentType.LIVE
        ContentSection.MOVIES -> contentType == ChannelContentType.MOVIE
        ContentSection.SERIES -> contentType == ChannelContentType.SERIES
        // A null group title counts as empty, so the channel name alone can qualify it.
        ContentSection.SPORT ->
            contentType == ChannelContentType.LIVE &&
                ((groupTitle ?: "").isSportGroup() || name.isSportGroup())
    }

internal fun String.isAdultGroup(): Boolean {
    // Fixed locale keeps lowercasing the same on every device locale.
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
 * Plain substring match, so a keyword anywhere in the text counts.
 */
internal fun String.isSportGroup(): Boolean {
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
        "premier"
    ).any { clean.contains(it) }
}

private fun String.isLinearMovieChannelGroup(): Boolean {
    val clean = lowercase(Locale.UK)
    return clean.contains("sky cinema") ||
        clean.contains(" ppv") ||
        clean.contains("ppv ") ||
        clean.contains("on air") ||
        clean.contains("24/7") ||
        clean.contains("live tv") ||
        clean.contains(" channel") ||
        Regex("\\b(uk|us|usa|ca|au|nz|ie)\\s*[|:-]", RegexOption.IGNORE_CASE).containsMatchIn(clean)
}

internal fun String.isAdultVodGroup(): Boolean {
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

// Lower ranks sort first; dated "top" multi-language groups rank newest years highest.
internal fun String.movieGroupRank(): Int {
    val clean = lowercase(Locale.UK)
    val year = Regex("\\b(20\\d{2})\\b").find(clean)?.value?.toIntOrNull()
    return when {
        // The year must be 20xx. "[multi-lang] top 2024" gives 10 + 11 = 21. The range 10..60
        // always sorts ahead of 80, and the first matching branch wins.
        clean.contains("[multi-lang]") && clean.contains("top") && year != null ->
            10 + (2035 - year).coerceIn(0, 50)
        clean.contains("multi-lang") && clean.contains("top") && year != null ->
            10 + (2035 - year).coerceIn(0, 50)
        clean.contains("[multi-lang]") && clean.contains("movie") -> 80
        clean.contains("multi-lang") && clean.contains("movie") -> 80
        clean.contains("new release") -> 90
        clean.contains("netflix") -> 100
        clean.contains("disney") -> 110
        clean.contains("christmas") -> 120
        clean.contains("collection") -> 130
        // Checked last, so "netflix adult" still ranks 100.
        isAdultGroup() -> 900
        else -> 300
    }
}

/**
 * A code counts only between delimiters, so "us" inside "music" does not match.
 */
private val VOD_ENGLISH_MARKER = Regex("(^|[|:\\-\\s])(en|uk|us|usa|gb|ca|au|nz|ie)(?=$|[|:\\-\\s])")

private val VOD_NON_ENGLISH_TAG =
    Regex("\\|\\s*(in|ir|ph|de|es|fr|it|ar|tr|ru|pt|pl|ro|gr|nl|hu|cz|se|no|dk|fi|br|mx|cn|kr|jp|th|vn|pk|af|il)\\s*\\|")

private val VOD_NON_ENGLISH_NAMES = listOf(
    "tamil",
    "telug",
    "malayalam",
    "kannada",
    "hindi",
    "punjabi",
    "bengali",
    "marathi",
    "bhojpuri",
    "urdu",
    "bollywood",
    "persian",
    "farsi",
    "arabic",
    "turkish",
    "kurdish",
    "somali",
    "russian",
    "polish",
    "romania",
    "hungar",
    "greek",
    "german",
    "deutsch",
    "french",
    "spanish",
    "espanol",
    "latino",
    "italian",
    "portug",
    "brasil",
    "dutch",
    "swedish",
    "norweg",
    "danish",
    "finnish",
    "albania",
    "balkan",
    "exyu",
    "ex-yu",
    "chinese",
    "korean",
    "japanese",
    "thai",
    "vietnam",
    "indonesi",
    "afghan",
    "nepali",
    "sinhala"
)

// 0 for English or unmarked groups, 1 for groups tagged or named as another language.
internal fun String.vodLanguageRank(): Int {
    val clean = lowercase(Locale.UK)
    val englishMarker = clean.contains("english") || VOD_ENGLISH_MARKER.containsMatchIn(clean)
    // An English marker wins, so "uk | de |" ranks 0.
    if (englishMarker) return 0
    return if (VOD_NON_ENGLISH_TAG.containsMatchIn(clean) || VOD_NON_ENGLISH_NAMES.any { clean.contains(it) }) 1 else 0
}

/**
 * "  Sky  Sports " becomes "sky sports".
 */
internal fun String.normalizedGroupKey(): String =
    trim()
        .replace(Regex("\\s+"), " ")
        .lowercase(Locale.UK)
