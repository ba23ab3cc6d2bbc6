package com.dorbeza.player.ui.playlist

import androidx.compose.ui.text.font.FontFamily

/**
 * The app's label font. No font file ships with the app, so this is the platform's default family.
 */
internal val DorbeZaFont: FontFamily = FontFamily.Default
