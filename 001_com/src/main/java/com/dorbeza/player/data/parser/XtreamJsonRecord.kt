/*
 * Holds one stream or series entry from an Xtream JSON list, with every field kept as text.
 */
package com.dorbeza.player.data.parser

data class XtreamJsonRecord(
    val streamId: String = "",
    val seriesId: String = "",
    val name: String = "",
    val streamIcon: String = "",
    val cover: String = "",
    val categoryId: String = "",
    val epgChannelId: String = "",
    val containerExtension: String = ""
)
