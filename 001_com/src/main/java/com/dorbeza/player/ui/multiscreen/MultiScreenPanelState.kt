/*
 * Pairs a panel index with an optional channel URL, channel name and group title, all defaulting
 * to null.
 */
package com.dorbeza.player.ui.multiscreen

data class MultiScreenPanelState(
    val panelIndex: Int,
    val channelUrl: String? = null,
    val channelName: String? = null,
    val groupTitle: String? = null
)
