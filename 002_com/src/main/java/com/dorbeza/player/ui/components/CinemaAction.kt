/*
 * Draws a Material 3 button whose colors follow focus: onFocusChanged updates a remembered flag,
 * and while it is set the container takes the light text color, otherwise Amber for primary
 * actions or Row for the rest.
 */
package com.dorbeza.player.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight

import com.dorbeza.player.ui.theme.CinemaAmber

@Composable
fun StandardCinemaAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    primary: Boolean,
) {
    // Held per composition of this button and false until the focus system reports focus.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // Focus is tested first, so a focused primary button shows TextPrimary, not Amber.
                focused -> CinemaAmber.TextPrimary
                primary -> CinemaAmber.Amber
                else -> CinemaAmber.Row
            },
            contentColor = if (focused || primary) CinemaAmber.OnAmber else CinemaAmber.TextPrimary,
        ),
    ) {
        Text(
            text = label,
            fontSize = CinemaAmber.TvBody,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
