/*
 * Turns each upstream list of group names into the group list for the current content section. It
 * filters by section, applies the saved playlist group selection only where it narrows that
 * section, sorts, and emits the result with "All" and "Favourites" in front. AppUiState is read on
 * every emit, so a state change takes effect from the next upstream value.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class GroupsFilterCollector(
    private val downstream: FlowCollector<List<String>>,
    private val state: AppUiState,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        val sectionGroups = when (state.contentSection) {
            ContentSection.SPORT -> value.filter { isSportGroup(it) }
            ContentSection.MOVIES -> value.filterNot { isSportGroup(it) || isAdultVodGroup(it) }
            ContentSection.SERIES -> value.filterNot { isAdultVodGroup(it) }
            else -> value
        }
        val metadataBacked = state.contentSection == ContentSection.MOVIES ||
            state.contentSection == ContentSection.SERIES
        // Movies and series ignore the saved playlist group selection and show all their groups.
        val selectedPlaylistGroups = if (metadataBacked) {
            setOf("__DORBEZA_ALL_GROUPS__")
        } else {
            state.selectedPlaylistGroups
        }
        val hasAllPlaylistGroups = "__DORBEZA_ALL_GROUPS__" in selectedPlaylistGroups
        val selectedGroups = selectedPlaylistGroups.filterNot { it == "__DORBEZA_ALL_GROUPS__" }
        val selectedKeys = selectedGroups.map { normalizedGroupKey(it) }.toSet()
        val sectionKeys = sectionGroups.map { normalizedGroupKey(it) }.toSet()
        val effectiveSelectedKeys = selectedKeys.intersect(sectionKeys)
        // The saved selection applies only when it keeps some but not all of this section's
        // groups. For example, with section keys {a,b,c}, a selection {b,x} narrows to b, while
        // {x} or {a,b,c} shows every group.
        val canUseSavedGroupSelection = !hasAllPlaylistGroups &&
            selectedKeys.isNotEmpty() &&
            effectiveSelectedKeys.isNotEmpty() &&
            effectiveSelectedKeys.size < sectionKeys.size
        val visibleGroups = sectionGroups
            .filter { !canUseSavedGroupSelection || normalizedGroupKey(it) in effectiveSelectedKeys }
        val orderedGroups = sectionGroups.filter { it in visibleGroups }
            .sortedWith(
                if (state.contentSection == ContentSection.MOVIES) {
                    // Within equal ranks, movies are ordered by movie group rank and then by
                    // normalized key, while other sections keep their original order because
                    // sortedWith is stable.
                    compareBy<String> { vodLanguageRank(it) }
                        .thenBy { movieGroupRank(it) }
                        .thenBy { normalizedGroupKey(it) }
                } else {
                    compareBy<String> { vodLanguageRank(it) }
                        .thenBy { if (isAdultGroup(it)) 1 else 0 }
                },
            )
        downstream.emit(listOf("All", "Favourites") + orderedGroups)
    }
}
