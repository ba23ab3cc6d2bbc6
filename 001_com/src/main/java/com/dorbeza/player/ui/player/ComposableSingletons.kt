/*
 * Holds fixed Compose content lambdas as properties of a singleton object, so one instance of each
 * can be reused. Most are Material icons (stop, subtitles, TV, play, replay) sized 17 or 18 dp.
 * The rest are a placeholder text for an empty lazy-list item and a "Retry" label for a row. No
 * lambda captures any value, so sharing one instance never changes what it draws.
 */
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

/**
 * Every property is internal, so only code in the same module can read it; each lambda takes only
 * its receiver, so the same instance gives the same output on every recomposition.
 */
object `ComposableSingletons$PlayerScreenKt` {
    /**
     * Icons pass a null contentDescription, so screen readers get no description for them.
     */
    internal val `lambda$96513654`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(17.dp))
    }
    internal val `lambda$_1034926382`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Subtitles, contentDescription = null, modifier = Modifier.size(17.dp))
    }
    internal val `lambda$_1554377963`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    /**
     * The LazyItemScope receiver means this can only run as an item of a lazy list; it adds 0 dp
     * horizontal padding and 20 dp above and below the text.
     */
    internal val `lambda$_1747697554`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "No programme information", modifier = Modifier.padding(horizontal = 0.dp, vertical = 20.dp), color = Color(4292337384), fontSize = 14.sp)
    }
    internal val `lambda$1873249429`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(17.dp))
    }
    internal val `lambda$_442000588`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    internal val `lambda$_664279825`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Replay, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    internal val `lambda$_937144354`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    /**
     * The RowScope receiver fits the content slot of row-based composables such as buttons; the
     * label is a hard-coded English string, not a string resource.
     */
    internal val `lambda$55542199`: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }
}
