/*
 * Runs the same check as openMultiscreenLayoutPicker: refresh entitlements, then show the
 * multiscreen lock prompt or switch the screen to the layout picker.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature

private suspend fun openMultiscreenLayoutPickerAgain(
    entitlements: EntitlementManager,
    screen: MutableState<Screen>
) {
    // The lock check below reads state only after this suspend call returns.
    entitlements.refresh(true)
    if (entitlements.state.value.feature(PremiumFeature.MULTISCREEN).locked) {
        entitlements.showLocked(PremiumFeature.MULTISCREEN)
    } else {
        screen.value = Screen.MultiscreenLayoutPicker
    }
}
