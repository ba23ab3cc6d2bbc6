/*
 * A cold wrapper: each collect subscribes to the Long? upstream and delivers Int counts through a
 * new FavouriteCountCollector.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavouriteCountFlow(
    private val upstream: Flow<Long?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FavouriteCountCollector(collector))
    }
}
