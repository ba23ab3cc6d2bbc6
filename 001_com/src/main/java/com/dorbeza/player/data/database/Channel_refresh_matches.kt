/*
 * Holds one pairing of a temporary channel id with a target channel id.
 */
package com.dorbeza.player.data.database

public data class Channel_refresh_matches(
  public val temporaryChannelId: Long,
  public val targetChannelId: Long,
)
