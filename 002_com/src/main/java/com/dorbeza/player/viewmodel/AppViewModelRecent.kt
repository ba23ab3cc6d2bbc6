/*
 * Drops recent streams whose group title parentalBlocks reports as blocked for this state.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.RecentStreamEntity

internal fun filterRecentStreams(
    rows: List<RecentStreamEntity>,
    state: AppUiState
): List<RecentStreamEntity> {
    return rows.filterNot { parentalBlocks(state, it.groupTitle) }
}
