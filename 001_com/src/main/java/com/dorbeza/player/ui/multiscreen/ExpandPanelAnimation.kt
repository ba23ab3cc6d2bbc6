/*
 * Drives a shared expansion value to 1f with a 420 ms tween, so animate must run inside a
 * coroutine.
 */
package com.dorbeza.player.ui.multiscreen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal class ExpandPanelAnimation(
    private val expansion: Animatable<Float, AnimationVector1D>,
) {
    suspend fun animate() {
        // animateTo suspends until the value reaches 1f or the animation is cancelled.
        expansion.animateTo(1f, tween(420))
    }
}
