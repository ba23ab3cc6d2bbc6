/*
 * On effect disposal, switches photo-frame mode off through the platform services, but only when
 * built for a mobile device.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

import com.dorbeza.player.util.ServiceLocator

private class PhotoFrameModeOnDispose(private val mobileDevice: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (mobileDevice) ServiceLocator.platformServices.setPhotoFrameMode(false)
    }
}
