/*
 * Pairs a channel with a flag saying whether it is marked as a favourite.
 */
package com.dorbeza.player.data.model

data class ChannelWithFavourite(
    val channel: ChannelEntity,
    val isFavourite: Boolean
)
