/*
 * Bundles a teaser's title, subtitle and icon with an optional image, extra image, backdrop, year,
 * detail and overview, each defaulting to null.
 */
package com.dorbeza.player.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

data class PreviewTeaser(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val imageUrl: String? = null,
    val extraImageUrl: String? = null,
    val backdropUrl: String? = null,
    val year: String? = null,
    val detail: String? = null,
    val overview: String? = null
)
