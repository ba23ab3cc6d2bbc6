package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow

// Picks the channel matching the selected id, or the first row when none matches.
internal class SelectedChannelTransform : suspend (List<ChannelFavouriteRow>, AppUiState) -> ChannelFavouriteRow? {

    override suspend fun invoke(rows: List<ChannelFavouriteRow>, state: AppUiState): ChannelFavouriteRow? {
        // A stale selectedChannelId falls back to the first row; an empty list yields null.
        val selected = rows.firstOrNull { it.id == state.selectedChannelId }
        return selected ?: rows.firstOrNull()
    }
}
