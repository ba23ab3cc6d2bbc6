/*
 * Holds fixed composable lambdas: icons, text labels and an empty content block. Each is a val on
 * an object, so it is built once when the object is first initialised and the same instance is
 * returned on every read, with no per-call state.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.dorbeza.player.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the player screen.
@Suppress("ktlint:standard:filename")
object `ComposableSingletons$PlayerScreenKt` {
    // Empty state of the programme list.
    internal val `lambda$_1747697554`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No programme information",
            modifier = Modifier.padding(vertical = 20.dp),
            color = Color(0xFFD7DEE8),
            fontSize = 14.sp,
        )
    }

    /**
     * Renders nothing, so it can fill a composable slot that must be supplied but should stay
     * blank.
     */
    internal val `lambda$_1640097425`: @Composable () -> Unit = {}

    /**
     * Icons here pass null as content description, so screen readers skip them and any label must
     * come from nearby text. This one is 18.dp; the Subtitles, Tv and second Stop icons use 17.dp.
     */
    internal val `lambda$_937144354`: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
    }

    internal val `lambda$_1554377963`: @Composable () -> Unit = {
        Icon(Icons.Default.Stop, null, modifier = Modifier.size(18.dp))
    }

    /**
     * Draws the same PlayArrow icon at the same size as the lambda above, yet the two are separate
     * instances and not equal by reference.
     */
    internal val `lambda$_442000588`: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
    }

    /**
     * Unlike the Retry and Automatic labels, this one has no RowScope receiver, so it fits slots
     * typed as () -> Unit.
     */
    internal val `lambda$_320920928`: @Composable () -> Unit = {
        Text("Audio tracks")
    }

    internal val `lambda$_982751546`: @Composable () -> Unit = {
        Icon(Icons.Default.Subtitles, null, modifier = Modifier.size(17.dp))
    }

    // Label of the retry text button.
    internal val `lambda$55542199`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val `lambda$_664279825`: @Composable () -> Unit = {
        Icon(Icons.Default.Replay, null, modifier = Modifier.size(18.dp))
    }

    internal val `lambda$_623932215`: @Composable () -> Unit = {
        Icon(Icons.Default.Tv, null, modifier = Modifier.size(17.dp))
    }

    internal val `lambda$_481652374`: @Composable () -> Unit = {
        Icon(Icons.Default.Stop, null, modifier = Modifier.size(17.dp))
    }

    // Label of the automatic-selection text button.
    internal val `lambda$77103047`: @Composable RowScope.() -> Unit = {
        Text("Automatic")
    }
}
