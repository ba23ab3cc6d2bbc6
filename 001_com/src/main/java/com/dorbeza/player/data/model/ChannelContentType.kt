/*
 * Classifies each channel entry as live, movie or series content.
 */
package com.dorbeza.player.data.model

enum class ChannelContentType {
    LIVE,
    MOVIE,
    SERIES
}
