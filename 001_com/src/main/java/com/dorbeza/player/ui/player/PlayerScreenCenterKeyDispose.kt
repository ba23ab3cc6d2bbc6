/*
 * On disposal, asks TvKeyRouter to clear the center-key entry held by the given owner object.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.dorbeza.player.util.TvKeyRouter

private class PlayerScreenCenterKeyDispose(
    private val centerKeyOwner: Any
) : DisposableEffectResult {
    override fun dispose() {
        TvKeyRouter.clearCenter(centerKeyOwner)
    }
}
