/*
 * Registers cleanup that runs when the effect leaves composition.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.DisposableEffectScope

import com.dorbeza.player.ui.player.DorbeZaPlayer
import com.dorbeza.player.util.ServiceLocator

fun DisposableEffectScope.PhotoFrameDisposable(
    player: DorbeZaPlayer
) = onDispose {
    // Photo frame mode is switched off before the player is stopped.
    ServiceLocator.platformServices.setPhotoFrameMode(false)
    player.stop()
}
