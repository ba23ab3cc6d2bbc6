package com.dorbeza.player.ui.recording

import com.dorbeza.player.viewmodel.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference, so it can be passed wherever a () -> Unit callback is expected.
 */
internal class ChooseRecordingDirectoryReference(
    receiver: AppViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "chooseRecordingDirectory",
    "chooseRecordingDirectory()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).chooseRecordingDirectory()
    }
}
