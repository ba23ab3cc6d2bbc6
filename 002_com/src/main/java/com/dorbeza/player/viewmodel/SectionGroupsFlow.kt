/*
 * Wraps a flow of raw group names so that each emitted list is cut down to the current content
 * section, narrowed by the saved group selection and by parental checks, sorted, and sent on with
 * "All" and "Favourites" in front. SectionGroupsFlow does all of this inside collect and reads the
 * given AppUiState again for every upstream list; mapGroups is how other code builds it.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SectionGroupsFlow(
    private val source: Flow<List<String>>,
    private val state: AppUiState
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { rawSectionGroups ->
            val sectionGroups = when (state.contentSection) {
                // Sport keeps only sport groups, movies drop sport and adult-VOD groups, series
                // drop adult-VOD groups, and other sections pass the list through unchanged.
                ContentSection.SPORT -> rawSectionGroups.filter(::isSportGroup)
                ContentSection.MOVIES -> rawSectionGroups.filterNot { group -> isSportGroup(group) || isAdultVodGroup(group) }
                ContentSection.SERIES -> rawSectionGroups.filterNot(::isAdultVodGroup)
                else -> rawSectionGroups
            }
            val ignoreSavedGroupFilter = state.contentSection == ContentSection.MOVIES || state.contentSection == ContentSection.SERIES
            // Movies and series ignore the saved selection by acting as if the all-groups sentinel
            // were selected.
            val selectedPlaylistGroups = if (ignoreSavedGroupFilter) setOf("__DORBEZA_ALL_GROUPS__") else state.selectedPlaylistGroups
            val allPlaylistGroupsSelected = selectedPlaylistGroups.contains("__DORBEZA_ALL_GROUPS__")
            val selectedGroupKeys = selectedPlaylistGroups
                .filterNot { it == "__DORBEZA_ALL_GROUPS__" }
                .map(::normalizedGroupKey)
                .toSet()
            val sectionGroupKeys = sectionGroups.map(::normalizedGroupKey).toSet()
            // Example: section keys {a, b, c} with selected {a, x} give matching {a}; 1 < 3, so
            // only a is shown. Selected {x} matches nothing, so no restriction applies.
            val matchingSelectedKeys = selectedGroupKeys.intersect(sectionGroupKeys)
            // Only restrict when some, but not all, of this section's groups are selected.
            val shouldRestrictToSelectedGroups =
                !allPlaylistGroupsSelected &&
                    selectedGroupKeys.isNotEmpty() &&
                    matchingSelectedKeys.isNotEmpty() &&
                    matchingSelectedKeys.size < sectionGroupKeys.size
            // Parental blocking applies whether or not the selection restricts.
            val visibleGroups = sectionGroups.filter { group ->
                !parentalBlocks(state, group) &&
                    (!shouldRestrictToSelectedGroups || matchingSelectedKeys.contains(normalizedGroupKey(group)))
            }
            // sortedWith is stable, so groups with equal ranks keep their source order.
            val orderedGroups = sectionGroups.filter(visibleGroups::contains).let { groups ->
                if (state.contentSection == ContentSection.MOVIES) {
                    groups.sortedWith(
                        compareBy<String> { vodLanguageRank(it) }
                            .thenBy { movieGroupRank(it) }
                            .thenBy { normalizedGroupKey(it) }
                    )
                } else {
                    // Outside movies, groups tied on language rank put adult groups after the
                    // rest.
                    groups.sortedWith(compareBy<String> { vodLanguageRank(it) }.thenBy { if (isAdultGroup(it)) 1 else 0 })
                }
            }
            // The two fixed entries lead the list even when no groups remain.
            collector.emit(listOf("All", "Favourites") + orderedGroups)
        }
    }
}

/**
 * The section's groups for [state], as SectionGroupsFlow filters and orders them.
 */
internal fun Flow<List<String>>.mapGroups(state: AppUiState): Flow<List<String>> = SectionGroupsFlow(this, state)
