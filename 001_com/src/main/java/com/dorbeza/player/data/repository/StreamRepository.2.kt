package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class StreamRepository(
    val database: DorbeZaDatabase,
    private val allGroupsFilter: String
) {
    companion object {
        /**
         * Row cap for movie and series pages, used by both the VOD search and the VOD browse
         * queries.
         */
        private const val VOD_PAGE_LIMIT = 2500L
    }


    suspend fun observeVisibleChannels(
        playlistId: Long,
        contentType: ChannelContentType,
        selectedGroup: String,
        selectedPlaylistGroups: Set<String>,
        query: String,
        sportOnly: Boolean
    ): Flow<List<ChannelFavouriteRow>> {
        // A whitespace-only query trims to empty and so counts as no search at all.
        val needle = query.trim()
        val isVod = contentType == ChannelContentType.MOVIE || contentType == ChannelContentType.SERIES
        // Movie and series sections always use every playlist group.
        val effectiveSelectedPlaylistGroups = if (isVod) {
            // This makes includeAllPlaylistGroups true for VOD, so the multi-group branch below is
            // never taken for movies or series.
            setOf(allGroupsFilter)
        } else {
            selectedPlaylistGroups
        }
        val includeAllPlaylistGroups = effectiveSelectedPlaylistGroups.contains(allGroupsFilter)
        val normalizedSelectedGroups = effectiveSelectedPlaylistGroups
            .map { it.trim() }
            .filter { it.isNotBlank() && it != allGroupsFilter }
            .distinct()
        val selectedGroupNeedles = normalizedSelectedGroups
            .map { it.lowercase(Locale.ROOT) }
        // Read once when the call is made, not observed, so group changes after this call do not
        // alter which selected groups are kept.
        val sectionGroupNeedles = withContext(Dispatchers.IO) {
            database.dorbeZaDatabaseQueries
                .observeGroups(playlistId, contentType)
                .executeAsList()
                .mapNotNull { it.COALESCE?.lowercase(Locale.ROOT) }
                .toSet()
        }
        // Lowercased selected groups that also exist in this section; groups missing from it are
        // dropped.
        val availableSelectedGroups = selectedGroupNeedles.filter { it in sectionGroupNeedles }
        // Branch order sets priority: Favourites first, then search, then a single group, then
        // playlist groups. From the single-group branch on, needle is always empty.
        var rows = when {
            selectedGroup.equals("Favourites", ignoreCase = true) -> database.dorbeZaDatabaseQueries
                .observeFavouriteChannels(playlistId, contentType, needle)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .mapChannelRows()
            needle.isNotEmpty() && isVod -> {
                val searchPlan = vodSearchPlan(needle, contentType)
                database.dorbeZaDatabaseQueries
                    .observeVodSearchPage(
                        playlistId = playlistId,
                        type = contentType,
                        normalizedNeedle = searchPlan.databaseNeedle,
                        countryAlias = searchPlan.databaseCountryAlias,
                        languageTag = searchPlan.databaseLanguageTag,
                        limit = VOD_PAGE_LIMIT
                    )
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .mapChannelRowsForSearch(searchPlan)
            }
            // Long.MAX_VALUE leaves non-VOD search results uncapped.
            needle.isNotEmpty() -> database.dorbeZaDatabaseQueries
                .observeChannelsPage(playlistId, contentType, needle, Long.MAX_VALUE)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .mapChannelRows()
            !selectedGroup.equals("All", ignoreCase = true) -> database.dorbeZaDatabaseQueries
                .observeChannelsForGroup(playlistId, contentType, selectedGroup, needle)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .mapChannelRows()
            // Reached only when selectedGroup is "All". If none of the chosen groups exist here,
            // this falls through to the full list rather than an empty one.
            !includeAllPlaylistGroups && availableSelectedGroups.isNotEmpty() -> {
                database.dorbeZaDatabaseQueries
                    .observeChannelsForGroups(playlistId, contentType, availableSelectedGroups, needle)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .mapChannelRows()
            }
            // selectedGroup is always "All" here, so this only requires isVod; the page is capped
            // at VOD_PAGE_LIMIT rows.
            isVod && selectedGroup.equals("All", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries
                    .observeVodEnglishPage(
                        playlistId = playlistId,
                        type = contentType,
                        normalizedText = needle,
                        limit = VOD_PAGE_LIMIT
                    )
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .mapChannelRows()
            }
            else -> observeChannels(playlistId, contentType)
        }
        // These filters apply to every branch, Favourites included. sportOnly replaces the
        // English-only movie and series filters rather than adding to them.
        if (sportOnly) {
            rows = rows.map { it.filter { row -> isSportChannel(row) } }
        } else if (contentType == ChannelContentType.MOVIE) {
            rows = rows.map { it.filter { row -> isFullyEnglishMovie(row, needle) } }
        } else if (contentType == ChannelContentType.SERIES) {
            rows = rows.map { it.filter { row -> isFullyEnglishSeries(row, needle) } }
        }
        return rows
    }

    fun observeContentPreview(
        playlistId: Long,
        contentType: ChannelContentType,
        limit: Int = 12
    ): Flow<List<ChannelFavouriteRow>> = database.dorbeZaDatabaseQueries
        .observeContentPreview(playlistId, contentType, limit)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapChannelRows()

    fun observeGroups(playlistId: Long, contentType: ChannelContentType): Flow<List<String>> = database
        .dorbeZaDatabaseQueries
        .observeGroups(playlistId, contentType)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapIptvGroups()

    fun observeGroupCounts(playlistId: Long): Flow<List<GroupCountRow>> = database
        .dorbeZaDatabaseQueries
        .observeGroupCounts(playlistId)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapIptvGroupCounts()

    fun observeGroupCounts(
        playlistId: Long,
        contentType: ChannelContentType
    ): Flow<List<GroupCountRow>> = database
        .dorbeZaDatabaseQueries
        .observeGroupCountsForContentType(playlistId, contentType)
        .asFlow()
        .mapToList(Dispatchers.IO)
        .mapIptvGroupCounts()

}
