/*
 * A flow collector that stores each emitted programme list in the preview state, replacing the
 * previous list.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState

import com.dorbeza.player.data.model.EpgProgrammeEntity

import kotlinx.coroutines.flow.FlowCollector

private class PreviewProgrammesCollector(
    private val previewProgrammes: MutableState<List<EpgProgrammeEntity>>
) : FlowCollector<List<EpgProgrammeEntity>> {
    override suspend fun emit(value: List<EpgProgrammeEntity>) {
        // An empty emission clears the preview list.
        previewProgrammes.value = value
    }
}
