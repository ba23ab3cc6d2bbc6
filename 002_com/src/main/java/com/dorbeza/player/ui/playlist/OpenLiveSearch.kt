/*
 * Opens live search only once a search session is granted, resetting the query, rail and filter
 * state first. If beginSession refuses, it returns before touching any state, so the screen stays
 * as it was.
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
    showSearchField: MutableState<Boolean>,
) {
    // The matching endSession call for this feature is made by SearchSessionDisposable.
    if (!ServiceLocator.entitlements.beginSession(PremiumFeature.SEARCH)) return
    viewModel.setQuery("")
    leftRailMode.value = LeftRailMode.Groups
    groupRailHasFocus.value = false
    focusFirstChannelOnOpen.value = false
    // Copies the playlist's saved group selection into local state before the search field is
    // shown.
    localSelectedGroups.value = viewModel.selectedGroupsForPlaylist(selectedPlaylist.id)
    mobileGroupFilterQuery.value = ""
    // Set last, after all reset values are in place.
    showSearchField.value = true
}
