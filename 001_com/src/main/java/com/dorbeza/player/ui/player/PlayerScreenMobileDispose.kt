/*
 * On disposal, turns photo frame mode off through platform services, but only on mobile devices.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.dorbeza.player.util.ServiceLocator

private class PlayerScreenMobileDispose(
    private val mobileDevice: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        if (mobileDevice) ServiceLocator.platformServices.setPhotoFrameMode(false)
    }
}
