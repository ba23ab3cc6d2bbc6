/*
 * Gates navigation to the multiscreen layout picker on a freshly refreshed entitlement state,
 * showing the lock prompt instead when the feature is locked.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature

internal suspend fun openMultiscreenLayoutPicker(entitlements: EntitlementManager, screen: MutableState<Screen>) {
    entitlements.refresh(true)
    if (entitlements.state.value.feature(PremiumFeature.MULTISCREEN).locked) {
        entitlements.showLocked(PremiumFeature.MULTISCREEN)
    } else {
        screen.value = Screen.MultiscreenLayoutPicker
    }
}
