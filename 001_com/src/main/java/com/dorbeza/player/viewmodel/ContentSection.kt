/*
 * Lists four content categories: live, movies, series and sport.
 */
package com.dorbeza.player.viewmodel

enum class ContentSection {
    LIVE,
    MOVIES,
    SERIES,
    SPORT
}
