/*
 * Ends the SEARCH entitlement session when its effect is disposed. This matches the beginSession
 * call that openLiveSearch makes.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.DisposableEffectResult

import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.util.ServiceLocator

private class SearchSessionDisposer : DisposableEffectResult {
    override fun dispose() {
        ServiceLocator.entitlements.endSession(PremiumFeature.SEARCH)
    }
}
