/*
 * Forwards every argument unchanged to StandardCinemaAction, so this variant draws the shared
 * cinema button.
 */
package com.dorbeza.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun CinemaAction(label: String, onClick: () -> Unit, modifier: Modifier, primary: Boolean) {
    StandardCinemaAction(label, onClick, modifier, primary)
}
