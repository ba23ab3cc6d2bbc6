package com.dorbeza.player.ui.playlist

import androidx.compose.ui.text.font.FontFamily

/**
 * The app's display font. No font file ships with the app, so it is the platform's default family.
 */
internal val DorbeZaFont: FontFamily = FontFamily.Default
