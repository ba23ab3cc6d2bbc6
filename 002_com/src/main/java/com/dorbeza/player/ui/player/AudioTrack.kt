/*
 * Describes one player audio track, located by group and track index, with its selection state.
 */
package com.dorbeza.player.ui.player

data class AudioTrack(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean,
)
