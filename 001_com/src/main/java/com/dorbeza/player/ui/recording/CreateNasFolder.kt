/*
 * Creates a folder on the NAS share described by config, naming it from newNasFolder and placing
 * it inside the path currently held in currentNasFolder.
 */
package com.dorbeza.player.ui.recording

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.recording.NasShareConfig
import com.dorbeza.player.data.recording.NasShareStorage

internal fun createNasFolder(
    config: NasShareConfig,
    currentNasFolder: MutableState<String>,
    newNasFolder: MutableState<String>,
) {
    val storage = NasShareStorage(config)
    val parent = currentNasFolder.value
    val folderName = newNasFolder.value
    storage.createFolder(parent, folderName)
}
