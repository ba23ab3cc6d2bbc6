/*
 * Checks the repository's classification and VOD search helpers. normalizeContentType decides a
 * stored row's type again from its group, name and URL, applying the rules in a fixed order.
 * vodLanguageRank ranks VOD groups. vodSearchPlan turns a query into database terms, which
 * matchesVodSearch and rankVodSearchResults then apply to rows. channelIdentityKey builds the key
 * that lets a channel keep its identity across reloads.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelContentType.LIVE
import com.dorbeza.player.data.model.ChannelContentType.MOVIE
import com.dorbeza.player.data.model.ChannelContentType.SERIES
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ContentClassificationTest {
    @Test
    fun importedRowsAreReclassifiedInRuleOrder() {
        // The default URL has no path segment that marks a type, so only the group and name decide
        // unless a test passes another URL.
        fun type(current: ChannelContentType, group: String?, name: String, url: String = "http://h/x/1.ts") =
            normalizeContentType(current, group, name, url)
        // An adult group wins even over a /movie/ path and a stored MOVIE type.
        assertEquals(LIVE, type(MOVIE, "Adult Cinema", "Late", "http://h/movie/u/p/1.mp4"))
        // The /series/ and /vod/ paths override a stored LIVE type whatever the group is.
        assertEquals(SERIES, type(LIVE, "Anything", "Title", "http://h/series/u/p/1.mkv"))
        assertEquals(MOVIE, type(LIVE, "Anything", "Title", "http://h/vod/1.mp4"))
        // "S01 E02" with a space between the season and the episode still counts as an episode
        // marker.
        assertEquals(SERIES, type(LIVE, "Drama", "Saga S01 E02"))
        assertEquals(SERIES, type(MOVIE, "TV Shows", "Title"))
        // "Sports Docs" keeps MOVIE, while "Football" and the "UK |" country group below turn
        // SERIES into LIVE.
        assertEquals(MOVIE, type(MOVIE, "Sports Docs", "Title"))
        assertEquals(LIVE, type(SERIES, "Football", "Match"))
        assertEquals(LIVE, type(SERIES, "UK | Entertainment", "BBC One"))
        assertEquals(MOVIE, type(LIVE, "Top 2025", "Title"))
        // When no rule matches, the stored type stays.
        assertEquals(SERIES, type(SERIES, "Misc", "Title"))
    }

    @Test
    fun vodGroupsRankEnglishFirst() {
        // Lower ranks come first: 0 for both EN-tagged groups and for Ukraine, 1 for the
        // French-tagged group and Bollywood.
        assertEquals(listOf(0, 0, 1, 1, 0), listOf("EN | Action", "EN | FRENCH", "|FR| Action", "Bollywood Hits", "Ukraine")
            .map { it.vodLanguageRank() })
    }

    @Test
    fun vodSearchDropsNoiseWordsMatchesEveryTermAndRanksTitlesByCloseness() {
        // "film" is dropped as a noise word. "romanian" gives the needle and country alias
        // "romania" and the language tag "ro".
        val romanian = vodSearchPlan("romanian film", MOVIE)
        assertEquals(listOf("romania", "romania", "ro"),
            listOf(romanian.databaseNeedle, romanian.databaseCountryAlias, romanian.databaseLanguageTag))

        val plan = vodSearchPlan("The Matrix movie", MOVIE)
        // "movie" is dropped, and "the" is the needle used against the database. matchesVodSearch
        // then requires every remaining term.
        assertEquals("the", plan.databaseNeedle)
        // Each row gets its index as its id and sort value, under an EN movies group and a /movie/
        // URL.
        val rows = listOf("Thematic Matrixes", "Matrix", "Matrix The", "The Matrix Reloaded", "The Matrix").mapIndexed { index, name ->
            ChannelFavouriteRow(index.toLong(), 1, name, "http://h/movie/$index.mp4", null, "EN | Movies", null, null, MOVIE, index.toLong(), false)
        }
        // "Matrix" has no "the" and is filtered out. "Thematic Matrixes" passes because terms can
        // match inside words, and it ranks last. The exact title comes first, then the title with
        // more words, then the same words reordered.
        assertEquals(listOf("The Matrix", "The Matrix Reloaded", "Matrix The", "Thematic Matrixes"),
            rows.filter { it.matchesVodSearch(plan) }.rankVodSearchResults(plan).map { it.name })
    }

    @Test
    fun channelIdentityPrefersTvgIdThenProviderIdThenTheUrlWithoutSessionParameters() {
        // The tvg-id is trimmed and lowercased and prefixed with "tvg:" and the type.
        assertEquals("tvg:live:news.uk", channelIdentityKey(LIVE, " News.UK ", "http://h/live/u/p/1.ts"))
        // Without a tvg-id, an Xtream-style /movie/u/p/123 path gives the key "xtream:movie:123",
        // and its query is ignored.
        assertEquals("xtream:movie:123", channelIdentityKey(MOVIE, null, "http://h/movie/u/p/123.mp4?x=1"))
        // Otherwise the key comes from the URL: changing token leaves it the same, while changing
        // channel makes a different key.
        val stable = channelIdentityKey(LIVE, null, "http://h/hls/index.m3u8?channel=4&token=a")
        assertEquals(stable, channelIdentityKey(LIVE, null, "http://h/hls/index.m3u8?channel=4&token=b"))
        assertNotEquals(stable, channelIdentityKey(LIVE, null, "http://h/hls/index.m3u8?channel=5&token=a"))
    }
}
