package com.dorbeza.player.ui.playlist

/**
 * A genre label with its list of terms, private to this file.
 */
private data class VodGenreDef(val label: String, val terms: List<String>)
