package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannelById
import com.dorbeza.player.data.database.ObserveChannels
import com.dorbeza.player.data.database.ObserveChannelsForGroup
import com.dorbeza.player.data.database.ObserveChannelsForGroups
import com.dorbeza.player.data.database.ObserveChannelsPage
import com.dorbeza.player.data.database.ObserveContentPreview
import com.dorbeza.player.data.database.ObserveFavouriteChannels
import com.dorbeza.player.data.database.ObserveVodEnglishPage
import com.dorbeza.player.data.database.ObserveVodSearchPage
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Adds M3U entries only for VOD types that the API returned none of. One API movie is enough to
 * suppress every M3U movie. API order is kept and recovered entries follow in M3U order.
 */
fun mergeXtreamCatalogWithM3uRecovery(
    apiChannels: List<ChannelEntity>,
    m3uChannels: List<ChannelEntity>,
): List<ChannelEntity> {
    val missingVodTypes = buildSet {
        if (apiChannels.none { it.contentType == ChannelContentType.MOVIE }) add(ChannelContentType.MOVIE)
        if (apiChannels.none { it.contentType == ChannelContentType.SERIES }) add(ChannelContentType.SERIES)
    }
    if (missingVodTypes.isEmpty() || m3uChannels.isEmpty()) {
        return apiChannels
    }

    // Because add returns false for a URL already seen, this drops M3U entries that repeat an API
    // URL and entries that repeat each other.
    val existingUrls = HashSet<String>(apiChannels.size + m3uChannels.size)
    apiChannels.forEach { existingUrls.add(it.streamUrl) }

    return buildList(apiChannels.size + m3uChannels.size) {
        addAll(apiChannels)
        m3uChannels.forEach { candidate ->
            if (candidate.contentType in missingVodTypes && existingUrls.add(candidate.streamUrl)) {
                add(candidate)
            }
        }
    }
}

/**
 * Re-types LIVE channels as VOD by name and group hints. Copies get id 0 rather than the source
 * row's id.
 */
fun fallbackVodEntriesFromLive(
    channels: List<ChannelEntity>,
    includeMovies: Boolean,
    includeSeries: Boolean,
): List<ChannelEntity> {
    // Names with four or more '#' are excluded before any classification.
    return channels.asSequence()
        .filter { it.contentType == ChannelContentType.LIVE }
        .filterNot { it.name.count { marker -> marker == '#' } >= 4 }
        .mapNotNull { channel ->
            val group = channel.groupTitle.orEmpty().lowercase()
            val name = channel.name.lowercase()

            // Movie markers are checked first, so a channel that matches both becomes MOVIE when
            // movies are included. " serie " and " series " need a space on each side, so they do
            // not match at the very start or end of a name.
            val type = when {
                includeMovies && (name.hasLiveLibraryMovieMarker() || group.hasLiveLibraryMovieMarker()) -> ChannelContentType.MOVIE
                includeSeries && group.contains("24/7") -> ChannelContentType.SERIES
                includeSeries && (name.contains("original") || name.contains(" serie ") || name.contains(" series ")) -> ChannelContentType.SERIES
                else -> null
            }
            type?.let { channel.copy(id = 0L, contentType = it) }
        }
        .toList()
}

/**
 * Word boundaries limit matches to movie, movies, film, films and cinema, so "filmography" does
 * not count.
 */
private fun String.hasLiveLibraryMovieMarker(): Boolean =
    Regex("\\b(movies?|films?|cinema)\\b").containsMatchIn(this)

fun buildXtreamChannelEpgUrl(
    sourceUrl: String,
    streamUrl: String,
): String? {
    val source = sourceUrl.toHttpUrlOrNull()
    val stream = streamUrl.toHttpUrlOrNull()
    val sourceUsername = source?.queryParameter("username")?.takeIf { it.isNotBlank() }
    val sourcePassword = source?.queryParameter("password")?.takeIf { it.isNotBlank() }
    val streamSegments = stream?.pathSegments.orEmpty()
    // With no "live" segment this is -1, so the username, password and id are read from path
    // segments 0, 1 and 2.
    val liveIndex = streamSegments.indexOfLast { it.equals("live", ignoreCase = true) }
    val useSource = source != null && sourceUsername != null && sourcePassword != null
    val username = if (useSource) {
        sourceUsername
    } else {
        streamSegments.getOrNull(liveIndex + 1)?.takeIf { it.isNotBlank() }
    }
    val password = if (useSource) {
        sourcePassword
    } else {
        streamSegments.getOrNull(liveIndex + 2)?.takeIf { it.isNotBlank() }
    }
    // Stream id from a query parameter, the segment after the credentials, or the file name
    val streamId = stream?.let {
        listOf("stream_id", "stream", "id")
            .firstNotNullOfOrNull { name -> it.queryParameter(name)?.substringBefore('.')?.takeIf { id -> id.all(Char::isDigit) } }
            ?: streamSegments.getOrNull(liveIndex + 3)?.substringBefore('.')?.takeIf { id -> id.all(Char::isDigit) }
            ?: it.encodedPath.substringAfterLast('/').substringBefore('.').takeIf { id -> id.all(Char::isDigit) }
    }
    if (username == null || password == null || streamId == null) return null
    // Scheme, host and port come from the same URL that supplied the credentials.
    val server = (if (useSource) source else stream) ?: return null
    // A trailing script segment is dropped from the source path, so /panel/get.php becomes
    // /panel/player_api.php.
    val prefixSegments = if (useSource) {
        val segments = server.pathSegments.dropLastWhile { it.isBlank() }
        if (segments.lastOrNull()?.endsWith(".php", ignoreCase = true) == true) segments.dropLast(1) else segments
    } else {
        // Keeps only the segments before "live", e.g. /x/live/u/p/1.ts gives prefix /x. The
        // coercion turns the -1 case into no prefix.
        streamSegments.take(liveIndex.coerceAtLeast(0))
    }

    return HttpUrl.Builder()
        .scheme(server.scheme)
        .host(server.host)
        .port(server.port)
        .apply {
            prefixSegments.filter { it.isNotBlank() }.forEach { addPathSegment(it) }
        }
        .addPathSegment("player_api.php")
        .addQueryParameter("username", username)
        .addQueryParameter("password", password)
        .addQueryParameter("action", "get_simple_data_table")
        .addQueryParameter("stream_id", streamId)
        .build()
        .toString()
}

/**
 * The first matching branch wins, so reordering changes results. Adult markers force LIVE even
 * over a /movie/ URL.
 */
internal fun normalizeContentType(
    current: ChannelContentType,
    groupTitle: String?,
    name: String,
    streamUrl: String,
): ChannelContentType {
    val group = groupTitle.orEmpty()
    val url = streamUrl.lowercase(Locale.UK)

    return when {
        group.isAdultVodBucket() || name.isAdultVodBucket() -> ChannelContentType.LIVE
        // URL path markers take precedence over name and group hints
        url.contains("/series/") -> ChannelContentType.SERIES
        url.contains("/movie/") || url.contains("/movies/") || url.contains("/vod/") -> ChannelContentType.MOVIE
        // Item name with explicit season/episode code → it's a series episode
        Regex("\\b[Ss]\\d{1,2}\\s*[Ee]\\d{1,3}\\b").containsMatchIn(name) -> ChannelContentType.SERIES
        // Strong series-only signals override even a prior MOVIE type
        group.isStrongSeriesBucket() -> ChannelContentType.SERIES
        // Without a URL or series signal, a channel already typed as a movie stays a movie.
        current == ChannelContentType.MOVIE -> ChannelContentType.MOVIE
        // Sport, series-collection and live-TV signals fall back to live.
        group.isSportBucket() || name.isSportBucket() -> ChannelContentType.LIVE
        // Only applies once the sport checks have not matched.
        name.isSeriesCollectionBucket() -> ChannelContentType.LIVE
        group.isLinearTvBucket() -> ChannelContentType.LIVE
        group.isStrongMovieBucket() -> ChannelContentType.MOVIE
        else -> current
    }
}

/**
 * A code only counts when it is bounded by the start or end of the text, '|', ':', '-' or
 * whitespace. "EN| Action" matches, but the "uk" in "ukraine" does not.
 */
private val VOD_ENGLISH_MARKER = Regex("(^|[|:\\-\\s])(en|uk|us|usa|gb|ca|au|nz|ie)(?=$|[|:\\-\\s])")
private val VOD_NON_ENGLISH_TAG = Regex("\\|\\s*(in|ir|ph|de|es|fr|it|ar|tr|ru|pt|pl|ro|gr|nl|hu|cz|se|no|dk|fi|br|mx|cn|kr|jp|th|vn|pk|af|il)\\s*\\|")
private val VOD_NON_ENGLISH_NAMES = listOf(
    "tamil", "telug", "malayalam", "kannada", "hindi", "punjabi", "bengali",
    "marathi", "bhojpuri", "urdu", "bollywood", "persian", "farsi", "arabic",
    "turkish", "kurdish", "somali", "russian", "polish", "romania", "hungar",
    "greek", "german", "deutsch", "french", "spanish", "espanol", "latino",
    "italian", "portug", "brasil", "dutch", "swedish", "norweg", "danish",
    "finnish", "albania", "balkan", "exyu", "ex-yu", "chinese", "korean",
    "japanese", "thai", "vietnam", "indonesi", "afghan", "nepali", "sinhala",
)

/**
 * Returns 0 for English or unmarked groups and 1 for non-English ones. The English check runs
 * first, so "EN | FRENCH" ranks 0.
 */
internal fun String.vodLanguageRank(): Int {
    val groupLower = lowercase(Locale.UK)
    val isEnglish = groupLower.contains("english") || VOD_ENGLISH_MARKER.containsMatchIn(groupLower)
    if (isEnglish) return 0
    if (VOD_NON_ENGLISH_TAG.containsMatchIn(groupLower) || VOD_NON_ENGLISH_NAMES.any { groupLower.contains(it) }) return 1
    return 0 // unspecified — treat as neutral
}

/**
 * Example: "The Matrix [4K] (1999)" becomes "the matrix". Only years from 1900 to 2099 are
 * removed.
 */
internal fun String.normalizedHintKey(): String {
    // Strips bracketed tags, years and punctuation so title variants compare equal.
    return lowercase(Locale.UK)
        .replace(Regex("\\[[^\\]]*]"), " ")
        .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}

/**
 * Words must stand alone, so "tvshow" does not match, while "Antena 3" does.
 */
internal fun String.isObviousLinearChannelName(): Boolean {
    val normalized = lowercase(Locale.UK)
    return Regex("\\b(tv|news|noticias|channel|canal|radio|network|live)\\b").containsMatchIn(normalized) ||
            Regex("\\bantena\\s*\\d+\\b").containsMatchIn(normalized)
}

/**
 * Plain substring checks on the lowercased text, so the markers also match inside longer words.
 */
internal fun String.isAdultVodBucket(): Boolean {
    val normalized = lowercase(Locale.UK)
    return "for adults" in normalized ||
            "adult" in normalized ||
            "18+" in normalized ||
            "xxx" in normalized ||
            "porn" in normalized ||
            "sex" in normalized ||
            "erotic" in normalized ||
            "onlyfans" in normalized
}

/**
 * " live " needs surrounding spaces. A country code followed by '|', ':' or '-', like "UK |", also
 * marks linear TV.
 */
private fun String.isLinearTvBucket(): Boolean {
    val value = lowercase(Locale.UK)
    return "sky cinema" in value || " ppv" in value || "ppv " in value || "on air" in value || "24/7" in value ||
            " live " in value || "live tv" in value || " channel" in value ||
            Regex("\\b(uk|us|usa|ca|au|nz|ie)\\s*[|:-]", RegexOption.IGNORE_CASE)
                .containsMatchIn(value)
}

// Groups with explicit VOD naming, e.g. "TOP|2025 MOVIES", "NEW RELEASE MOVIES", "CHRISTMAS MOVIES".
private fun String.isStrongMovieBucket(): Boolean {
    val value = lowercase(Locale.UK)
    return Regex("\\bvod\\b").containsMatchIn(value) ||
    "movie" in value ||
    "movies" in value ||
    "film" in value ||
    "[multi-lang]" in value ||
    "multi-lang" in value ||
    Regex("\\btop\\b.*\\b20\\d{2}\\b").containsMatchIn(value) ||
    "new release" in value ||
    "christmas" in value ||
    "collection" in value
}

// Numbered series editions of streaming platforms or box sets,
// e.g. "PRIME VIDEO SERIE 1-2-3 WEB-DL".
private fun String.isSeriesCollectionBucket(): Boolean {
    val value = lowercase(Locale.UK)
    // Both a numbered serie/series/season and a platform or box-set marker are required. "PRIME
    // VIDEO SERIE 1-2-3" matches through "serie 1".
    if (Regex("\\b(serie|series|season)\\s+\\d+\\b").containsMatchIn(value)) {
        val seriesPlatformOrFormat = listOf(
            "prime video", "iplayer", "box set", "boxset",
        )
        if (seriesPlatformOrFormat.any { it in value }) return true
    }
    return false
}

private fun String.isStrongSeriesBucket(): Boolean {
    val value = lowercase(Locale.UK)
    return "series" in value ||
            "tv series" in value ||
            "tv show" in value ||
            "shows" in value ||
            "season" in value ||
            "episode" in value ||
            "boxset" in value ||
            "box set" in value
}

private fun String.isSportBucket(): Boolean {
    val value = lowercase(Locale.UK)
    return listOf(
        "sport", "sports", "football", "soccer", "basketball", "baseball", "hockey",
        "tennis", "golf", "cricket", "rugby", "boxing", "ufc", "formula", "racing",
        "dazn", "sky sports", "espn", "bein", "premier league",
    ).any { it in value }
}

/**
 * Unlike isSportBucket, this also matches "f1" and "premier" but not basketball, baseball or
 * hockey.
 */
internal fun String.isSportContent(): Boolean {
    val v = lowercase(Locale.UK)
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
    ).any { v.contains(it) }
}

/**
 * The favourite flag arrives as a number, and any positive value means favourite. The mappers
 * below apply the same mapping to each query's row type.
 */
private fun ObserveChannels.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveChannelById.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveFavouriteChannels.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveChannelsForGroup.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveChannelsForGroups.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveChannelsPage.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveVodSearchPage.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveContentPreview.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )

private fun ObserveVodEnglishPage.toFavouriteRow() =
    ChannelFavouriteRow(
        id = id,
        playlistId = playlistId,
        name = name,
        streamUrl = streamUrl,
        logoUrl = logoUrl,
        groupTitle = groupTitle,
        tvgId = tvgId,
        tvgName = tvgName,
        contentType = contentType,
        sourceOrder = sourceOrder,
        isFavourite = isFavourite > 0,
    )
