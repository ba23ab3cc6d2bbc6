/*
 * Orders channel rows ascending by the vodLanguageRank of their group title, treating a null title
 * as an empty string.
 */
package com.dorbeza.player.data.repository

class ObserveVisibleChannelsLanguageComparator : Comparator<ChannelFavouriteRow> {
    override fun compare(a: ChannelFavouriteRow, b: ChannelFavouriteRow): Int =
        compareValues(
            (a.groupTitle ?: "").vodLanguageRank(),
            (b.groupTitle ?: "").vodLanguageRank(),
        )
}
