/*
 * Selectable subtitle entry whose group and track indices default to -1 unless supplied.
 */
package com.dorbeza.player.ui.player

data class SubtitleTrack(
    val id: String,
    val name: String,
    val isSelected: Boolean,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
)
