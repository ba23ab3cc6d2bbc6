/*
 * Wraps queries.createChannelIndexPlaylistStream as a no-argument () -> Unit; each invoke runs
 * that query once.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabaseQueries

internal class CreateChannelIndexPlaylistStreamAction(
    private val queries: DorbeZaDatabaseQueries
) : () -> Unit {
    override fun invoke() {
        queries.createChannelIndexPlaylistStream()
    }
}
