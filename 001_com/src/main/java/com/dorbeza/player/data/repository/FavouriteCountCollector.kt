/*
 * Passes each upstream Long count downstream as an Int, emitting 0 when the count is null.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class FavouriteCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        downstream.emit((value ?: 0L).toInt())
    }
}
