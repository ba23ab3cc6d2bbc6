/*
 * Shows the multiscreen layout picker if multiscreen is unlocked, or the locked notice for that
 * feature if it is not.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature

private suspend fun openLayoutPickerCopy(entitlements: EntitlementManager, screen: MutableState<Screen>) {
    // Refreshes with force before reading the state, so the lock decision uses the updated
    // entitlement state.
    entitlements.refresh(force = true)
    if (entitlements.state.value.feature(PremiumFeature.MULTISCREEN).locked) {
        entitlements.showLocked(PremiumFeature.MULTISCREEN)
    } else {
        screen.value = Screen.MultiscreenLayoutPicker
    }
}
