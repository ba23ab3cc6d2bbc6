/*
 * Renders one grid cell by passing the item, its cached image and a cache-writing load callback to
 * MediaCard, and scrolls the grid when an off-screen cell gains focus. With hasParent, grid
 * positions run one ahead of item indices and no cell takes firstMediaFocus; otherwise only index
 * 0 does.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dorbeza.player.data.localmedia.ImageData
import com.dorbeza.player.data.localmedia.LocalMediaItem
import com.dorbeza.player.data.localmedia.MediaSource
import kotlinx.coroutines.launch

/**
 * Renders a single cell in the local media grid.
 * */
internal class MediaItemContent(
    private val items: List<LocalMediaItem>,
    private val provider: MediaSource,
    private val imageCache: MutableMap<String, ImageData>,
    private val onOpen: (LocalMediaItem) -> Unit,
    private val hasParent: Boolean,
    private val firstMediaFocus: FocusRequester,
    private val gridScope: kotlinx.coroutines.CoroutineScope,
    private val gridState: LazyGridState
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        with(gridItemScope) {
            MediaCard(
                item = item,
                provider = provider,
                imageData = imageCache[item.id],
                onImageLoaded = remember<(ImageData) -> Unit>(imageCache, item) {
                    { data -> imageCache[item.id] = data }
                },
                onClick = onOpen,
                focusRequester = if (hasParent || index != 0) null else firstMediaFocus,
                onFocused = remember<() -> Unit>(gridScope, index, hasParent, gridState) {
                    {
                        // Scrolling suspends, so it runs in the grid's coroutine scope rather than
                        // inside the focus callback itself.
                        gridScope.launch {
                            // Grid position of this cell: item 3 is grid entry 4 when a parent
                            // entry comes first.
                            val mediaIndex = if (hasParent) index + 1 else index
                            val visible = gridState.layoutInfo.visibleItemsInfo
                            val cellVisible = visible.any { it.index == mediaIndex }
                            if (!cellVisible) {
                                // Scrolls so about five entries come before the cell, for example
                                // grid entry 12 targets 7, while entry 3 clamps to 0.
                                val targetIndex = (mediaIndex - 5).coerceAtLeast(0)
                                gridState.animateScrollToItem(targetIndex)
                            }
                        }
                    }
                }
            )
        }
    }
}
