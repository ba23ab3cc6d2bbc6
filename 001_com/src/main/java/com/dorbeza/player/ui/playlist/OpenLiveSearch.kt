/*
 * Opens the live search field once a search session is granted. Before showing it, the code clears
 * the query, returns the rail to groups and resets focus and group-filter state.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState

import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.AppViewModel

internal suspend fun openLiveSearch(
    viewModel: AppViewModel,
    selectedPlaylist: PlaylistEntity,
    leftRailMode: MutableState<LeftRailMode>,
    groupRailHasFocus: MutableState<Boolean>,
    focusFirstChannelOnOpen: MutableState<Boolean>,
    localSelectedGroups: MutableState<Set<String>>,
    mobileGroupFilterQuery: MutableState<String>,
    showSearchField: MutableState<Boolean>
) {
    // Search only opens when a search session is granted
    if (!ServiceLocator.entitlements.beginSession(PremiumFeature.SEARCH)) return
    // Clears any earlier query, so search starts empty.
    viewModel.setQuery("")
    leftRailMode.value = LeftRailMode.Groups
    // When search opens, neither the group rail nor the first channel takes focus.
    groupRailHasFocus.value = false
    focusFirstChannelOnOpen.value = false
    // Copies the playlist's saved group selection into local state, so filtering starts from it.
    localSelectedGroups.value = viewModel.selectedGroupsForPlaylist(selectedPlaylist.id)
    mobileGroupFilterQuery.value = ""
    // Set last, so the field appears only after the other state is reset.
    showSearchField.value = true
}
