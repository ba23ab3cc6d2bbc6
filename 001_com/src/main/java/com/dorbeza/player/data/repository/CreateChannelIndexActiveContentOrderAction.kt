/*
 * Wraps queries.createChannelIndexActiveContentOrder as a no-argument () -> Unit; each invoke runs
 * that query once.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabaseQueries

internal class CreateChannelIndexActiveContentOrderAction(
    private val queries: DorbeZaDatabaseQueries
) : () -> Unit {
    override fun invoke() {
        queries.createChannelIndexActiveContentOrder()
    }
}
