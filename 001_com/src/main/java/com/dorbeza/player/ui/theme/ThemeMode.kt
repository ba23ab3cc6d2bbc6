package com.dorbeza.player.ui.theme

/**
 * Theme preference. [DorbeZaTheme] currently ignores this value and
 * always uses the single "Cinema Amber" dark palette.
 *
 * **"Something looks wrong" guide:** if dark-only ever needs revisiting,
 * this is the single seam — see [DorbeZaExtras]'s KDoc for the
 * theme entry points.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
