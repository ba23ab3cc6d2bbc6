/*
 * Starts a multiscreen session and, only when beginSession grants it, stores the chosen layout and
 * opens the multiscreen player.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.ui.multiscreen.MultiScreenLayout

internal suspend fun startMultiscreenSession(
    entitlements: EntitlementManager,
    layout: MultiScreenLayout,
    multiscreenLayout: MutableState<MultiScreenLayout>,
    screen: MutableState<Screen>
) {
    // When beginSession returns false, neither the layout nor the screen state changes.
    if (entitlements.beginSession(PremiumFeature.MULTISCREEN)) {
        multiscreenLayout.value = layout
        screen.value = Screen.MultiscreenPlayer
    }
}
