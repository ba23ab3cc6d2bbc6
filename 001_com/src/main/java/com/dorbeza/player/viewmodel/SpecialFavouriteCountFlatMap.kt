/*
 * Maps an optional id to the repository's favourite count stream; a null id emits a single 0.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SpecialFavouriteCountFlatMap(private val viewModel: AppViewModel) :
    suspend (FlowCollector<Int>, Long?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Int>, id: Long?) {
        // Emitting 0 instead of an empty flow means collectors still get a count when no id is
        // set.
        val flow: Flow<Int> = if (id == null) flowOf(0) else viewModel.repository.observeFavouriteCount(id)
        collector.emitAll(flow)
    }
}
