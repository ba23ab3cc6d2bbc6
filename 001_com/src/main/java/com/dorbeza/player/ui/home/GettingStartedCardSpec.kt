/*
 * Describes one getting-started card: its text fields, icon and accent color.
 */
package com.dorbeza.player.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * onActivate defaults to null and showQr to false.
 */
internal data class GettingStartedCardSpec(
    val number: String,
    val title: String,
    val body: String,
    val keyText: String,
    val icon: ImageVector,
    val accent: Color,
    val onActivate: (() -> Unit)? = null,
    val showQr: Boolean = false,
)
