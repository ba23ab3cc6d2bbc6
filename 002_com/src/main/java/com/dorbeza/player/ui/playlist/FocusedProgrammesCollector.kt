/*
 * A flow collector that stores each emitted programme list paired with the id of the channel row
 * it was built for. Readers can then tell whether the stored list belongs to the channel now in
 * focus.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.FlowCollector

internal class FocusedProgrammesCollector(
    private val target: ChannelFavouriteRow,
    private val focusedProgrammes: MutableState<Pair<Long, List<EpgProgrammeEntity>>>,
) : FlowCollector<List<EpgProgrammeEntity>> {
    override suspend fun emit(value: List<EpgProgrammeEntity>) {
        focusedProgrammes.value = target.id to value
    }
}
