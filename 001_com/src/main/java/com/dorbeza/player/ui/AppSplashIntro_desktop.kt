/*
 * Forwards leaving and modifier unchanged to PremiumSplashIntro and adds no behavior of its own.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun AppSplashIntro(
    leaving: Boolean,
    modifier: Modifier,
) {
    PremiumSplashIntro(
        leaving = leaving,
        modifier = modifier,
    )
}
