/*
 * Adapts AppViewModel.chooseRecordingDirectory into a no-argument callback that calls it on each
 * invoke.
 */
package com.dorbeza.player.ui.recording

import com.dorbeza.player.viewmodel.AppViewModel

internal class ChooseRecordingDirectoryReference(
    private val receiver: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.chooseRecordingDirectory()
    }
}
