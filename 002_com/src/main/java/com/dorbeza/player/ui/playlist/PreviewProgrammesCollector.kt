/*
 * A flow collector that stores each emitted programme list paired with the id of the channel row
 * it was built for. Readers can then check that the stored preview list still matches the channel
 * being previewed.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewProgrammesCollector(
    private val target: ChannelFavouriteRow,
    private val previewProgrammes: MutableState<Pair<Long, List<EpgProgrammeEntity>>>,
) : FlowCollector<List<EpgProgrammeEntity>> {
    override suspend fun emit(value: List<EpgProgrammeEntity>) {
        previewProgrammes.value = target.id to value
    }
}
