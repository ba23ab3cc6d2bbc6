/*
 * Pairs a favourite row with the integer score it got in search.
 */
package com.dorbeza.player.data.repository

private data class ScoredVodSearchRow(
    val row: ChannelFavouriteRow,
    val score: Int,
)
