/*
 * Effect cleanup that ends the search premium session on dispose, pairing with the beginSession
 * call in openLiveSearch.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.DisposableEffectResult
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.util.ServiceLocator

internal class SearchSessionDisposable : DisposableEffectResult {
    override fun dispose() {
        ServiceLocator.entitlements.endSession(PremiumFeature.SEARCH)
    }
}
