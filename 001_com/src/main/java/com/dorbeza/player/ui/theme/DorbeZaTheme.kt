package com.dorbeza.player.ui.theme

import androidx.compose.runtime.Composable

/** Read-only access to the Cinema Amber design tokens not in Material 3's ColorScheme. */
object DorbeZaTheme {
    /**
     * Must be read during composition; outside DorbeZaTheme it yields default
     * DorbeZaExtras.
     */
    val extras: DorbeZaExtras
        @Composable get() = LocalExtras.current
}
