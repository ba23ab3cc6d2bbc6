package com.dorbeza.player.ui.theme

import androidx.compose.runtime.Composable

/** Typed access to DorbeZa-specific theme values. */
object DorbeZaTheme {
    val extras: DorbeZaExtras
        /**
         * Reads LocalExtras, so it is only usable during composition; the nearest provided value
         * wins.
         */
        @Composable get() = LocalExtras.current
}
