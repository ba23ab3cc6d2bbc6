/*
 * Turns a nullable channel id into a flow of that channel's row, read through the view model's
 * repository.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ChannelByIdTransform(private val viewModel: AppViewModel) {

    suspend operator fun invoke(collector: FlowCollector<ChannelFavouriteRow?>, value: Long?) {
        // A null id emits a single null and then completes.
        collector.emitAll(if (value == null) flowOf(null) else viewModel.repository.observeChannelById(value))
    }
}
