/*
 * Starts a multiscreen session, stores the chosen layout and switches to the multiscreen player.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.ui.multiscreen.MultiScreenLayout

private suspend fun startMultiscreen(
    entitlements: EntitlementManager,
    layout: MultiScreenLayout,
    multiscreenLayout: MutableState<MultiScreenLayout>,
    screen: MutableState<Screen>
) {
    // When beginSession returns false, neither the layout nor the screen changes.
    if (entitlements.beginSession(PremiumFeature.MULTISCREEN)) {
        multiscreenLayout.value = layout
        screen.value = Screen.MultiscreenPlayer
    }
}
