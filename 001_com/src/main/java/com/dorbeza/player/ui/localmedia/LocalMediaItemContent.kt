/*
 * Draws one grid cell for a saved media source as a card whose icon and subtitle depend on the
 * source type, with the card's main action passing the source to onOpen and its delete action
 * passing it to onDeleteSource.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Usb
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dorbeza.player.data.localmedia.LocalMediaSourceType
import com.dorbeza.player.data.localmedia.SavedMediaSource

internal class LocalMediaItemContent(
    private val items: List<*>,
    private val onOpen: (SavedMediaSource) -> Unit,
    private val onDeleteSource: (SavedMediaSource) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The list is untyped, so the entry at index must be a SavedMediaSource or the cast throws
        // ClassCastException.
        @Suppress("UNCHECKED_CAST")
        val source = items[index] as SavedMediaSource
        SourceCard(
            icon = if (source.type == LocalMediaSourceType.USB) Icons.Default.Usb else Icons.Default.Storage,
            title = source.name,
            subtitle = when (source.type) {
                LocalMediaSourceType.SMB -> source.host
                LocalMediaSourceType.USB -> "Authorised folder"
                else -> "Media server"
            },
            tint = Color(0xFF21C7A8),
            primaryAction = { onOpen(source) },
            onDelete = { onDeleteSource(source) },
        )
    }
}
