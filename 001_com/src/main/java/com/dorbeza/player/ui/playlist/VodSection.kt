package com.dorbeza.player.ui.playlist

import com.dorbeza.player.data.repository.ChannelFavouriteRow

/**
 * A titled, subtitled group of rows.
 */
internal data class VodSection(
    val title: String,
    val subtitle: String,
    val items: List<ChannelFavouriteRow>
)
