/*
 * Wraps queries.createChannelIndexPlaylistNameGroup as a no-argument () -> Unit; each invoke runs
 * that query once.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabaseQueries

internal class CreateChannelIndexPlaylistNameGroupAction(
    private val queries: DorbeZaDatabaseQueries
) : () -> Unit {
    override fun invoke() {
        queries.createChannelIndexPlaylistNameGroup()
    }
}
