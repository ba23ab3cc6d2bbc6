package com.dorbeza.player.ui.playlist

/**
 * A genre label with its list of terms.
 */
internal data class VodGenreDef(val label: String, val terms: List<String>)
