package com.dorbeza.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.util.ServiceLocator

/**
 * Draws [content] and, while the plan keeps [feature] locked, a small lock over its corner.
 */
@Composable
fun LockedFeature(feature: PremiumFeature, content: @Composable () -> Unit) {
    val state by ServiceLocator.entitlements.state.collectAsState()
    Box {
        content()
        if (state.feature(feature).locked) {
            Icon(
                Icons.Default.Lock,
                contentDescription = "${feature.title} locked",
                modifier = Modifier.size(10.dp).align(Alignment.BottomEnd),
            )
        }
    }
}
