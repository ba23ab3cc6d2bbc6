/*
 * Holds the channel list screen's fixed pieces of Compose UI as lambda values, so each one is
 * built once and shared instead of being rebuilt as a new lambda. The placeholder and white search
 * icon decorate the group search field. The amber icon is only used inside the locked search row,
 * which passes it to LockedFeature. The two RowScope lambdas fill row-scoped content slots for the
 * "Watch Now" and "Reload EPG" actions.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.ui.components.LockedFeature
import com.dorbeza.player.ui.theme.CinemaAmber

// Shared composable lambdas used by the channel list screen.
internal object ComposableSingletonsChannelListScreenKt {

    // Placeholder text of the group search field.
    internal val `lambda$2118236294`: @Composable () -> Unit = {
        Text(
            "Search / Filter groups...",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }

    // Leading search icon of the group search field.
    internal val `lambda$1659600775`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }

    /**
     * Amber copy of the search icon, at the same 18.dp as the white one so either fits the same
     * space; the locked search row below uses this one.
     */
    internal val `lambda$717117582`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = CinemaAmber.Amber
        )
    }

    // Search entry shown behind the premium lock.
    internal val `lambda$887067467`: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the amber icon goes through LockedFeature with PremiumFeature.SEARCH; the label
            // next to it is drawn outside that call.
            LockedFeature(PremiumFeature.SEARCH, content = `lambda$717117582`)
            // Unlike the placeholder, which ends in three dots, this label uses a single ellipsis
            // character and is white, semibold and in DorbeZaFont.
            Text(
                "Search / Filter groups\u2026",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = DorbeZaFont
            )
        }
    }

    /**
     * Takes a RowScope receiver, so it must be passed to a row-based content slot: an 18.dp play
     * icon, a 6.dp gap, then bold text.
     */
    internal val `lambda$1745656017`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Watch Now", fontWeight = FontWeight.Bold)
    }

    /**
     * Compact layout: a 13.dp icon, a 3.dp gap and 8.sp text with a 9.sp line height, held to one
     * line by maxLines = 1.
     */
    internal val `lambda$1317398891`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(13.dp)
        )
        Spacer(Modifier.width(3.dp))
        Text(
            "Reload EPG",
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DorbeZaFont,
            lineHeight = 9.sp,
            maxLines = 1
        )
    }
}
