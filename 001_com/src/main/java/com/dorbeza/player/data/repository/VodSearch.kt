/*
 * Builds a search plan from a free-text VOD query, then uses it to filter and rank channel rows.
 * The query is normalized, noise words for the content type are dropped, and each term is tagged
 * with a language concept when it is a known alias. The plan feeds a database needle, a row match
 * that requires every term, and a tiered score that orders results. Query and row text both go
 * through the same normalization, so their tokens compare equally.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import java.text.Normalizer

private val romanian = VodLanguageConcept(
    country = "romania",
    tag = "ro",
    aliases = setOf("romania", "romanian", "romana", "romanesc", "romaneste", "romania"),
)
/**
 * Each alias and the tag point to the same concept, so any normalized token can look it up
 * directly.
 */
private val languageAliases = buildMap {
    romanian.aliases.forEach { put(it, romanian) }
    put(romanian.tag, romanian)
}
private val movieNoise = setOf("movie", "movies", "film", "films", "cinema")
private val showNoise = setOf("show", "shows", "series", "tv", "television", "episode", "episodes")

internal fun vodSearchPlan(query: String, contentType: ChannelContentType): VodSearchPlan {
    val rawTerms = normalizeVodSearchText(query).split(' ').filter(String::isNotBlank)
    val noise = if (contentType == ChannelContentType.MOVIE) movieNoise else showNoise
    // If every term is noise, for example "movies" for a MOVIE search, the raw terms are kept so
    // the filtering step cannot empty the query.
    val meaningful = rawTerms.filterNot(noise::contains).ifEmpty { rawTerms }
    val terms = meaningful.map { VodSearchTerm(it, languageAliases[it]) }
    val selective = terms.firstOrNull { it.language == null }
    val language = terms.firstNotNullOfOrNull { it.language }
    // For example, "romanian action" gives the needle "action", "romana" alone gives "romania",
    // and a blank query gives an empty string.
    val databaseNeedle = selective?.text ?: language?.country ?: meaningful.firstOrNull().orEmpty()
    // Only a query made of language terms alone narrows the database lookup by country and tag.
    val languageDrivesDatabaseQuery = selective == null && language != null
    return VodSearchPlan(
        terms = terms,
        databaseNeedle = databaseNeedle,
        databaseCountryAlias = if (languageDrivesDatabaseQuery) language!!.country else "",
        databaseLanguageTag = if (languageDrivesDatabaseQuery) language!!.tag else "",
    )
}

internal fun ChannelFavouriteRow.matchesVodSearch(plan: VodSearchPlan): Boolean {
    val fields = listOf(name, tvgName.orEmpty(), groupTitle.orEmpty()).map(::normalizeVodSearchText)
    val tokens = fields.flatMap { it.split(' ') }.filter(String::isNotBlank).toSet()
    // A language term matches an alias or tag token, or a field token that starts with an alias.
    // Any other term matches a token that equals it or starts with it.
    return plan.terms.all { term ->
        term.language?.let { language ->
            tokens.any { it in language.aliases || it == language.tag } ||
                fields.any { field -> language.aliases.any { field.hasSearchToken(it) } }
        } ?: tokens.any { it == term.text || it.startsWith(term.text) }
    }
}

/**
 * Rows with equal scores are ordered by sourceOrder and then id, so the order stays deterministic.
 */
internal fun List<ChannelFavouriteRow>.rankVodSearchResults(plan: VodSearchPlan): List<ChannelFavouriteRow> =
    map { row -> row to row.vodSearchScore(plan) }
        .sortedWith(compareByDescending<Pair<ChannelFavouriteRow, Int>> { it.second }
            .thenBy { it.first.sourceOrder }
            .thenBy { it.first.id })
        .map { it.first }

// Higher tiers for closer title matches; 6000 when language terms only match the group.
private fun ChannelFavouriteRow.vodSearchScore(plan: VodSearchPlan): Int {
    val normalizedTitle = normalizeVodSearchText(name)
    val titleTokens = normalizedTitle.split(' ').filter(String::isNotBlank)
    // Language terms are replaced by their country, so the query "ro matrix" joins to "romania
    // matrix". A title "Romania Matrix" then scores 10000.
    val titleTerms = plan.terms.map { it.language?.country ?: it.text }
    val joined = titleTerms.joinToString(" ")
    val exactTitleTerms = plan.terms.count { term ->
        term.language?.let { language -> titleTokens.any { it in language.aliases || it == language.tag } }
            ?: (term.text in titleTokens)
    }
    val prefixTitleTerms = plan.terms.count { term ->
        term.language?.let { language -> titleTokens.any { it in language.aliases || it == language.tag } }
            ?: titleTokens.any { it.startsWith(term.text) }
    }
    val normalizedGroup = normalizeVodSearchText(groupTitle.orEmpty())
    val groupTokens = normalizedGroup.split(' ')
    // The first branch that holds wins, and the branches run from the highest tier down.
    return when {
        normalizedTitle == joined -> 10_000
        normalizedTitle.startsWith("$joined ") -> 9_000
        exactTitleTerms == plan.terms.size -> 8_000
        prefixTitleTerms == plan.terms.size -> 7_000
        // Only language terms are checked against the group here. The other terms still need a
        // token match in the title.
        plan.terms.any { it.language != null } && plan.terms.all { term ->
            term.language?.let { language -> groupTokens.any { it in language.aliases || it == language.tag } }
                ?: titleTokens.any { it == term.text || it.startsWith(term.text) }
        } -> 6_000
        else -> 5_000
    }
}

private fun String.hasSearchToken(term: String): Boolean =
    split(' ').any { it == term || it.startsWith(term) }

/**
 * NFD splits accented letters into a base letter plus marks, and the marks are then removed, so
 * "Română!" becomes "romana".
 */
internal fun normalizeVodSearchText(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .lowercase()
    .replace(Regex("[^a-z0-9]+"), " ")
    .trim()
