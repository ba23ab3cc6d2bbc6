package com.dorbeza.player.data.parser

import com.dorbeza.player.data.model.ChannelContentType

/**
 * One stream entry of an M3U playlist: the #EXTINF attributes that came before its URL line.
 */
data class ParsedChannel(
    val name: String,
    val streamUrl: String,
    val logoUrl: String?,
    val groupTitle: String?,
    val tvgId: String?,
    val tvgName: String?,
    val contentType: ChannelContentType,
)

/**
 * A whole playlist: its channels in file order, the EPG URL from the #EXTM3U header, and whether
 * any non-blank line was seen at all.
 */
data class ParsedM3uPlaylist(
    val channels: List<ParsedChannel>,
    val epgUrl: String?,
    val sawContent: Boolean,
)
