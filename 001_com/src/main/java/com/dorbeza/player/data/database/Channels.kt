/*
 * Holds one channel row with its playlist, name, stream and logo URLs, grouping and tvg fields,
 * content type, source order, uid and identity key, plus an active flag and a nullable
 * missingSince.
 */
package com.dorbeza.player.data.database

import app.cash.sqldelight.ColumnAdapter

import com.dorbeza.player.data.model.ChannelContentType

public data class Channels(
  public val id: Long,
  public val playlistId: Long,
  public val name: String,
  public val streamUrl: String,
  public val logoUrl: String?,
  public val groupTitle: String?,
  public val tvgId: String?,
  public val tvgName: String?,
  public val contentType: ChannelContentType,
  public val sourceOrder: Long,
  public val channelUid: String,
  public val identityKey: String,
  public val active: Boolean,
  public val missingSince: Long?,
) {
  /**
   * Converts contentType between the String stored in the column and ChannelContentType;
   * DorbeZaDatabase's factory takes an instance of this adapter.
   */
  public class Adapter(
    public val contentTypeAdapter: ColumnAdapter<ChannelContentType, String>,
  )
}
