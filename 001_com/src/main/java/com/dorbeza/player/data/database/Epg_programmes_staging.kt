/*
 * Has the same fields as Epg_programmes, for rows of the epg_programmes_staging table.
 */
package com.dorbeza.player.data.database

data class Epg_programmes_staging(
    val id: Long,
    val playlistId: Long,
    val channelId: String?,
    val channelName: String?,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val startMillis: Long,
    val stopMillis: Long,
)
