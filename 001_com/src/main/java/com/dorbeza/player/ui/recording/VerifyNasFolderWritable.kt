/*
 * Checks whether the folder path held in currentNasFolder can be written to, through a
 * NasShareStorage built from config.
 */
package com.dorbeza.player.ui.recording

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.recording.NasShareConfig
import com.dorbeza.player.data.recording.NasShareStorage

internal fun verifyNasFolderWritable(
    config: NasShareConfig,
    currentNasFolder: MutableState<String>,
) {
    NasShareStorage(config).verifyWritable(currentNasFolder.value)
}
