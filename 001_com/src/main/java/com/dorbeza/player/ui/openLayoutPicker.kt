/*
 * Opens the multiscreen layout picker when the multiscreen feature is unlocked, and shows the
 * locked notice otherwise.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature

private suspend fun openLayoutPicker(entitlements: EntitlementManager, screen: MutableState<Screen>) {
    // The forced refresh runs first, so the lock check below reads state updated by this refresh.
    entitlements.refresh(force = true)
    if (entitlements.state.value.feature(PremiumFeature.MULTISCREEN).locked) {
        entitlements.showLocked(PremiumFeature.MULTISCREEN)
    } else {
        screen.value = Screen.MultiscreenLayoutPicker
    }
}
