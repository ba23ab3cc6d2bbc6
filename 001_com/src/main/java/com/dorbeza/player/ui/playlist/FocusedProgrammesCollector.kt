/*
 * Writes each emitted programme list into a Compose state, so a flow collected with it drives
 * recomposition.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState

import com.dorbeza.player.data.model.EpgProgrammeEntity

import kotlinx.coroutines.flow.FlowCollector

private class FocusedProgrammesCollector(
    private val focusedProgrammes: MutableState<List<EpgProgrammeEntity>>
) : FlowCollector<List<EpgProgrammeEntity>> {
    override suspend fun emit(value: List<EpgProgrammeEntity>) {
        // Replaces the whole list, so the latest emission wins.
        focusedProgrammes.value = value
    }
}
