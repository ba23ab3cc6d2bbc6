package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow

// Passes the rows through unchanged; the second value only triggers a new emission.
internal class RecommendedMoviesTransform : suspend (List<ChannelFavouriteRow>, Int) -> List<ChannelFavouriteRow> {
    override suspend fun invoke(p1: List<ChannelFavouriteRow>, p2: Int): List<ChannelFavouriteRow> {
        // The same list instance is returned with no copy, so any change to it reaches every
        // collector.
        return p1
    }
}
