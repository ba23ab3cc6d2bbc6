/*
 * Detaches the listener from the player when the effect is disposed, ending its callbacks.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.DisposableEffectScope

import com.dorbeza.player.ui.player.DorbeZaPlayer

fun DisposableEffectScope.PhotoFrameListenerDisposable(
    player: DorbeZaPlayer,
    listener: DorbeZaPlayer.Listener
) = onDispose { player.removeListener(listener) }
