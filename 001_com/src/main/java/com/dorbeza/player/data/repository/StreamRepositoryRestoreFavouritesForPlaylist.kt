/*
 * Hands the current time, the playlist id and the stream URLs to the favourites restore query on
 * the IO dispatcher; an empty URL set skips the query.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StreamRepository.restoreFavouritesForPlaylist(streamUrls: Set<String>, playlistId: Long) =
    withContext(Dispatchers.IO) {
        if (streamUrls.isEmpty()) return@withContext
        database.dorbeZaDatabaseQueries.restoreFavouritesByStreamUrls(
            System.currentTimeMillis(),
            playlistId,
            streamUrls,
        )
    }
