package com.dorbeza.player.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.RecentStreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class StreamRepository(
    val database: DorbeZaDatabase,
    private val allGroupsFilter: String,
) {
    suspend fun observeVisibleChannels(
        playlistId: Long,
        contentType: ChannelContentType,
        selectedGroup: String,
        selectedPlaylistGroups: Set<String>,
        query: String,
        sportOnly: Boolean
    ): Flow<List<ChannelFavouriteRow>> {
        // A query of only whitespace counts as empty, so it falls through to the group branches.
        val cleanQuery = query.trim()
        val isVod = contentType == ChannelContentType.MOVIE || contentType == ChannelContentType.SERIES
        // Movies and series ignore the playlist group selection.
        val effectivePlaylistGroups = if (isVod) setOf(allGroupsFilter) else selectedPlaylistGroups
        // For movies and series this is always true, so the multi-group branch never applies to
        // them.
        val allSelected = effectivePlaylistGroups.contains(allGroupsFilter)

        val selectedGroups = effectivePlaylistGroups
            .map { it.trim() }
            .filter { it.isNotBlank() && it != allGroupsFilter }
            .distinct()

        // Both sides are lowercased, so matching against content groups ignores case, e.g. "News"
        // matches "NEWS".
        val selectedGroupKeys = selectedGroups.map { it.lowercase() }
        // The group list is read once, when this is called, and is not observed. Groups added
        // later are not matched until this is called again.
        val contentGroupKeys = withContext(Dispatchers.IO) {
            database.dorbeZaDatabaseQueries.observeGroups(playlistId, contentType)
                .executeAsList()
                .mapNotNull { it.COALESCE?.lowercase() }
                .toSet()
        }
        // Selected groups that don't exist for this content type are dropped. If none remain, the
        // multi-group branch is skipped and later branches apply.
        val selectedGroupsInContentType = selectedGroupKeys.filter { it in contentGroupKeys }

        // Branch order decides precedence. Favourites beats a search query, VOD search must come
        // before the generic search, and a named group beats the multi-group selection. Reordering
        // changes which query runs.
        val base = when {
            selectedGroup.equals("Favourites", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries.observeFavouriteChannels(playlistId, contentType, cleanQuery)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toChannelFavouriteRow() } }
            }
            cleanQuery.isNotEmpty() && isVod -> {
                val plan = vodSearchPlan(cleanQuery, contentType)
                database.dorbeZaDatabaseQueries.observeVodSearchPage(
                    playlistId = playlistId,
                    contentType = contentType,
                    query = plan.databaseNeedle,
                    countryAlias = plan.databaseCountryAlias,
                    languageTag = plan.databaseLanguageTag,
                    limitValue = 2500L
                )
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { list -> list.applyVodSearchPlan(plan) }
            }
            cleanQuery.isNotEmpty() -> {
                // Long.MAX_VALUE means live search is uncapped, unlike the 2500-row VOD queries.
                database.dorbeZaDatabaseQueries.observeChannelsPage(playlistId, contentType, cleanQuery, Long.MAX_VALUE)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toChannelFavouriteRow() } }
            }
            !selectedGroup.equals("All", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries.observeChannelsForGroup(playlistId, contentType, selectedGroup, cleanQuery)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toChannelFavouriteRow() } }
            }
            !allSelected && selectedGroupsInContentType.isNotEmpty() -> {
                database.dorbeZaDatabaseQueries.observeChannelsForGroups(playlistId, contentType, selectedGroupsInContentType, cleanQuery)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toChannelFavouriteRow() } }
            }
            isVod && selectedGroup.equals("All", ignoreCase = true) -> {
                database.dorbeZaDatabaseQueries.observeVodEnglishPage(playlistId, contentType, cleanQuery, 2500L)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
                    .map { rows -> rows.map { it.toChannelFavouriteRow() } }
            }
            else -> observeChannels(playlistId, contentType)
        }

        // The sport filter replaces the movie and series filters rather than combining with them.
        return when {
            sportOnly -> base.map { list -> list.filter { it.matchesSportFilter() } }
            contentType == ChannelContentType.MOVIE -> base.map { list -> list.applyMovieFilter(cleanQuery) }
            contentType == ChannelContentType.SERIES -> base.map { list -> list.applySeriesFilter(cleanQuery) }
            else -> base
        }
    }

    /**
     * A null group title is treated as empty, so only the flag or the name can match.
     */
    private fun ChannelFavouriteRow.matchesSportFilter(): Boolean =
        isSport == 1L ||
            tvgName.contains("sport", ignoreCase = true) ||
            (groupTitle ?: "").contains("sport", ignoreCase = true)

    fun observeContentPreview(playlistId: Long, contentType: ChannelContentType, limit: Int = 12): Flow<List<ChannelFavouriteRow>> =
        database.dorbeZaDatabaseQueries.observeContentPreview(playlistId, contentType, limit.toLong()).asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toChannelFavouriteRow() } }

    /**
     * Rows whose group resolves to null are left out.
     */
    fun observeGroups(playlistId: Long, contentType: ChannelContentType): Flow<List<String>> =
        database.dorbeZaDatabaseQueries.observeGroups(playlistId, contentType).asFlow().mapToList(Dispatchers.IO).map { rows -> rows.mapNotNull { it.COALESCE } }

    fun observeGroupCounts(playlistId: Long): Flow<List<GroupCountRow>> =
        database.dorbeZaDatabaseQueries.observeGroupCounts(playlistId).asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toGroupCountRow() } }

    fun observeGroupCounts(playlistId: Long, contentType: ChannelContentType): Flow<List<GroupCountRow>> =
        database.dorbeZaDatabaseQueries.observeGroupCountsForContentType(playlistId, contentType).asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toGroupCountRow() } }

    fun observeRecent(): Flow<List<RecentStreamEntity>> =
        database.dorbeZaDatabaseQueries.observeRecent(20).asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toRecentStreamEntity() } }

}
