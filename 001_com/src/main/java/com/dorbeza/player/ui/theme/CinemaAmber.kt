package com.dorbeza.player.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Design tokens. **"Something looks wrong" guide:** this palette is meant to
 * be editable by hand — every value is a plain `Color(0xAARRGGBB)` literal,
 * readable and tweakable without understanding Compose's theming
 * machinery. If the whole app needs to go lighter/darker/more saturated,
 * start here.
 */
object CinemaAmber {
    /**
     * Surfaces step up in lightness, Background < Panel < Row < Selected; keep this order or the
     * depth hierarchy flattens.
     */
    val Background: Color = Color(0xFF0E0D0C)
    val Panel: Color = Color(0xFF181513)
    val Row: Color = Color(0xFF211D1A)
    /** Focused/selected row — one step up from [Row]. */
    val Selected: Color = Color(0xFF2E2721)
    val Divider: Color = Color(0xFF2A2622)

    val Amber: Color = Color(0xFFFFB547)
    val AmberPressed: Color = Color(0xFFE09A2F)
    /** Text drawn ON an amber fill — always dark, never [TextPrimary]. */
    val OnAmber: Color = Color(0xFF0E0D0C)

    val TextPrimary: Color = Color(0xFFF6F1EA)
    val TextSecondary: Color = Color(0xFF9C9188)
    val TextDisabled: Color = Color(0xFF5E564F)

    val Live: Color = Color(0xFFEF5B4C)
    val OnLive: Color = Color.White
}
