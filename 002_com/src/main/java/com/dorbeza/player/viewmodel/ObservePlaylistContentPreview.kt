/*
 * Drops the rows whose group title is blocked by parental controls under the given UI state.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow

internal fun observePlaylistContentPreview(
  rows: List<ChannelFavouriteRow>,
  state: AppUiState,
): List<ChannelFavouriteRow> =
  rows.filterNot { row ->
    parentalBlocks(state, row.groupTitle)
  }
