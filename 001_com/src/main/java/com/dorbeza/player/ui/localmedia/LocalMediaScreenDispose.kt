/*
 * Cleanup run when the disposable effect ends: it cancels the pending load job, disconnects the
 * active source on the given scope, and turns photo-frame mode off.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.localmedia.MediaSource
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LocalMediaScreenDispose(
    private val scope: CoroutineScope,
    private val loadJob: MutableState<Job?>,
    private val activeProvider: MutableState<MediaSource?>,
) : DisposableEffectResult {
    override fun dispose() {
        loadJob.value?.cancel()
        // Disconnect is launched rather than called directly because dispose cannot suspend.
        scope.launch { activeProvider.value?.disconnect() }
        ServiceLocator.platformServices.setPhotoFrameMode(false)
    }
}
