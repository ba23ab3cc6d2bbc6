/*
 * When its effect is disposed, calls TvKeyRouter.clearCenter with the owner object given at
 * construction.
 */
package com.dorbeza.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

import com.dorbeza.player.util.TvKeyRouter

private class CenterKeyOnDispose(private val centerKeyOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        TvKeyRouter.clearCenter(centerKeyOwner)
    }
}
