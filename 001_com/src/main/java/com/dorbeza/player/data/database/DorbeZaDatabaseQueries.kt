/*
 * Stores and reads playlists, channels, favourites, recently played streams, programme guide rows,
 * recording jobs, recording rules and taste data in SQLite through typed Kotlin calls. Reads go
 * through select(), which wraps the SQL, its bound values and the tables it reads in a
 * LabelledQuery that runs on the driver each time it executes. Writes go through statement(),
 * which runs one SQL statement and then notifies the table names it is given. The content type and
 * source type columns go through the two adapters as text on write and back on read. The private
 * mappers read each result row by column position, so they depend on the table column order.
 * Playlist refresh and guide loading work in steps that share the channel_refresh_matches table or
 * a staging table, so the order of those calls matters.
 */
package com.dorbeza.player.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistSourceType

/**
 * The queries of DorbeZaDatabase.sq against the schema in DorbeZaDatabaseImpl. Every query
 * listens to the tables it reads, and every statement notifies the tables it writes, so asFlow()
 * emits again after each write (at the end of the transaction when one is open).
 */
public class DorbeZaDatabaseQueries(
  driver: SqlDriver,
  private val playlistsAdapter: Playlists.Adapter,
  private val channelsAdapter: Channels.Adapter,
) : TransacterImpl(driver) {
  // ── playlists ──────────────────────────────────────────────────────────────────────────────

  public fun observePlaylists(): Query<Playlists> =
      select("observePlaylists", "SELECT * FROM playlists ORDER BY id", "playlists") { playlist(it) }

  /**
   * An id with no row gives an empty result. Listeners sit on the whole playlists table, so any
   * playlists write re-runs this query, not only writes to this id.
   */
  public fun getPlaylist(id: Long): Query<Playlists> =
      select("getPlaylist", "SELECT * FROM playlists WHERE id = ?", "playlists", parameters = 1,
          binders = { bindLong(0, id) }) { playlist(it) }

  /**
   * When several playlists share one of the sources, ORDER BY id LIMIT 1 picks the one with the
   * smallest id. The SQL text changes with sources.size, so the query is dynamic and gets no
   * cached statement identifier. Each source binds to the placeholder at its position in iteration
   * order.
   */
  public fun getFirstPlaylistBySources(sources: Collection<String>): Query<Playlists> =
      select("getFirstPlaylistBySources",
          "SELECT * FROM playlists WHERE source IN ${createArguments(sources.size)} ORDER BY id LIMIT 1",
          "playlists", parameters = sources.size, dynamic = true,
          binders = { sources.forEachIndexed { index, source -> bindString(index, source) } }) {
        playlist(it)
      }

  /**
   * Picks the same row as getFirstPlaylistBySources would for a single source, the smallest id,
   * but returns only that id.
   */
  public fun selectPlaylistIdBySource(source: String): Query<Long> =
      select("selectPlaylistIdBySource", "SELECT id FROM playlists WHERE source = ? ORDER BY id LIMIT 1",
          "playlists", parameters = 1, binders = { bindString(0, source) }) { it.getLong(0)!! }

  /**
   * SQLite's last_insert_rowid() reports the rowid of the most recent successful INSERT on the
   * connection that runs it. It is only meaningful when read on that connection right after an
   * insert. It names no tables, so it never re-runs on writes.
   */
  public fun lastInsertRowId(): Query<Long> =
      select("lastInsertRowId", "SELECT last_insert_rowid()") { it.getLong(0)!! }

  /**
   * Returns nothing. The new row's id can be read with lastInsertRowId() on the same connection,
   * or found later by its source.
   */
  public fun insertPlaylist(
    name: String,
    source: String,
    sourceType: PlaylistSourceType,
    epgUrl: String?,
    pin: String?,
    expiresAt: Long?,
    createdAt: Long,
  ) {
    // The seven placeholders bind in column-list order. Notifying "playlists" makes
    // observePlaylists and getPlaylist re-run.
    statement("insertPlaylist", """
        |INSERT INTO playlists(name, source, sourceType, epgUrl, pin, expiresAt, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7, "playlists") {
      bindString(0, name)
      bindString(1, source)
      // The same playlistsAdapter decodes column 3 in playlist(), so any change to the encoding
      // must keep already stored text decodable.
      bindString(2, playlistsAdapter.sourceTypeAdapter.encode(sourceType))
      // epgUrl and pin may be null; binding null stores SQL NULL.
      bindString(3, epgUrl)
      bindString(4, pin)
      // A null expiresAt is stored as NULL, and playlist() reads column 6 as a nullable Long.
      bindLong(5, expiresAt)
      // createdAt is written only here; updatePlaylistDetails leaves it untouched.
      bindLong(6, createdAt)
    }
  }

  /**
   * Rewrites every editable column in one statement. The id comes last because it fills the WHERE
   * placeholder after the six SET values. An id with no row changes nothing and raises no error.
   */
  public fun updatePlaylistDetails(
    name: String,
    source: String,
    sourceType: PlaylistSourceType,
    epgUrl: String?,
    pin: String?,
    expiresAt: Long?,
    id: Long,
  ) {
    statement("updatePlaylistDetails", """
        |UPDATE playlists SET name = ?, source = ?, sourceType = ?, epgUrl = ?, pin = ?, expiresAt = ?
        |WHERE id = ?
        """.trimMargin(), 7, "playlists") {
      bindString(0, name)
      bindString(1, source)
      // Uses the same adapter encoding as insertPlaylist, so an edited row decodes like a new one.
      bindString(2, playlistsAdapter.sourceTypeAdapter.encode(sourceType))
      bindString(3, epgUrl)
      bindString(4, pin)
      bindLong(5, expiresAt)
      // Index 6 is the seventh placeholder, the WHERE id.
      bindLong(6, id)
    }
  }

  /**
   * Passing null clears the stored guide URL; no other column changes.
   */
  public fun updatePlaylistEpgUrl(epgUrl: String?, id: Long) {
    statement("updatePlaylistEpgUrl", "UPDATE playlists SET epgUrl = ? WHERE id = ?", 2, "playlists") {
      bindString(0, epgUrl)
      bindLong(1, id)
    }
  }

  /**
   * A null expiresAt clears the expiry; the other columns keep their values.
   */
  public fun updatePlaylistExpiration(expiresAt: Long?, id: Long) {
    statement("updatePlaylistExpiration", "UPDATE playlists SET expiresAt = ? WHERE id = ?", 2,
        "playlists") {
      bindLong(0, expiresAt)
      bindLong(1, id)
    }
  }

  /**
   * Removes only the playlists row and notifies only the playlists listeners.
   * deleteChannelsForPlaylist and deleteEpgProgrammes clear the rows keyed by this id in their own
   * tables.
   */
  public fun deletePlaylist(id: Long) {
    statement("deletePlaylist", "DELETE FROM playlists WHERE id = ?", 1, "playlists") { bindLong(0, id) }
  }

  /**
   * Call the *ForPlaylistSources deletes before this one. They find their playlist ids through a
   * subquery on playlists, and that subquery returns nothing once these rows are gone.
   */
  public fun deletePlaylistsBySource(sources: Collection<String>) {
    statement("deletePlaylistsBySource",
        "DELETE FROM playlists WHERE source IN ${createArguments(sources.size)}", sources.size,
        "playlists", dynamic = true) {
      // Placeholders bind from 0 to size - 1 in the collection's iteration order, matching the
      // list that createArguments(size) produced.
      sources.forEachIndexed { index, source -> bindString(index, source) }
    }
  }

  /**
   * Clears every playlist at once. Like deletePlaylist, it notifies only the playlists listeners.
   */
  public fun deleteAllPlaylists() {
    statement("deleteAllPlaylists", "DELETE FROM playlists", 0, "playlists")
  }

  // ── channels ───────────────────────────────────────────────────────────────────────────────

  public fun observeChannels(playlistId: Long, contentType: ChannelContentType): Query<ObserveChannels> =
      select("observeChannels", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ? AND channels.contentType = ? AND channels.active = 1
          |ORDER BY channels.sourceOrder, channels.id
          """.trimMargin(), "channels", "favourite_channels", parameters = 2, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
      }) { channelRow(it, ::ObserveChannels) }

  /**
   * Unlike the list queries, this does not filter on active, so a channel deactivated by a refresh
   * is still returned. Its isFavourite value comes from the LEFT JOIN in CHANNEL_ROWS.
   */
  public fun observeChannelById(id: Long): Query<ObserveChannelById> =
      select("observeChannelById", "$CHANNEL_ROWS\nWHERE channels.id = ?", "channels",
          "favourite_channels", parameters = 1, binders = { bindLong(0, id) }) {
        channelRow(it, ::ObserveChannelById)
      }

  /** A blank [query] matches every favourite; favourites are listed in addedAt order. */
  public fun observeFavouriteChannels(
    playlistId: Long,
    contentType: ChannelContentType,
    query: String,
  ): Query<ObserveFavouriteChannels> =
      select("observeFavouriteChannels", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ?1 AND channels.contentType = ?2 AND channels.active = 1
          |  AND favourite_channels.channelId IS NOT NULL
          |  AND (?3 = '' OR channels.name LIKE '%' || ?3 || '%')
          |ORDER BY favourite_channels.addedAt, channels.sourceOrder
          """.trimMargin(), "channels", "favourite_channels", parameters = 3, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        bindString(2, query)
      }) { channelRow(it, ::ObserveFavouriteChannels) }

  /** Search: the name or tvg-name contains [query] (ASCII letters compare without case). */
  public fun observeChannelsPage(
    playlistId: Long,
    contentType: ChannelContentType,
    query: String,
    limit: Long,
  ): Query<ObserveChannelsPage> =
      select("observeChannelsPage", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ?1 AND channels.contentType = ?2 AND channels.active = 1
          |  AND (channels.name LIKE '%' || ?3 || '%' OR channels.tvgName LIKE '%' || ?3 || '%')
          |ORDER BY channels.sourceOrder, channels.id
          |LIMIT ?4
          """.trimMargin(), "channels", "favourite_channels", parameters = 4, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        bindString(2, query)
        bindLong(3, limit)
      }) { channelRow(it, ::ObserveChannelsPage) }

  /**
   * The group test maps a null groupTitle to 'Other' and compares with COLLATE NOCASE. So a
   * groupTitle argument of "Other" matches channels with no group as well as groups titled "other"
   * or "OTHER". A blank query skips the name filter through the ?4 = '' test.
   */
  public fun observeChannelsForGroup(
    playlistId: Long,
    contentType: ChannelContentType,
    groupTitle: String,
    query: String,
  ): Query<ObserveChannelsForGroup> =
      select("observeChannelsForGroup", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ?1 AND channels.contentType = ?2 AND channels.active = 1
          |  AND COALESCE(channels.groupTitle, 'Other') = ?3 COLLATE NOCASE
          |  AND (?4 = '' OR channels.name LIKE '%' || ?4 || '%')
          |ORDER BY channels.sourceOrder, channels.id
          """.trimMargin(), "channels", "favourite_channels", parameters = 4, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        bindString(2, groupTitle)
        bindString(3, query)
      }) { channelRow(it, ::ObserveChannelsForGroup) }

  /** [groupKeys] are lowercased group titles. */
  public fun observeChannelsForGroups(
    playlistId: Long,
    contentType: ChannelContentType,
    groupKeys: Collection<String>,
    query: String,
  ): Query<ObserveChannelsForGroups> =
      select("observeChannelsForGroups", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ? AND channels.contentType = ? AND channels.active = 1
          |  AND LOWER(COALESCE(channels.groupTitle, 'Other')) IN ${createArguments(groupKeys.size)}
          |  AND (? = '' OR channels.name LIKE '%' || ? || '%')
          |ORDER BY channels.sourceOrder, channels.id
          """.trimMargin(), "channels", "favourite_channels", parameters = groupKeys.size + 4,
          dynamic = true, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        groupKeys.forEachIndexed { index, key -> bindString(index + 2, key) }
        bindString(groupKeys.size + 2, query)
        bindString(groupKeys.size + 3, query)
      }) { channelRow(it, ::ObserveChannelsForGroups) }

  /**
   * Returns the first [limit] active channels of one type in source order, with equal sourceOrder
   * values broken by id. The placeholders here are positional, so limit binds at index 2 as the
   * third ?.
   */
  public fun observeContentPreview(
    playlistId: Long,
    contentType: ChannelContentType,
    limit: Long,
  ): Query<ObserveContentPreview> =
      select("observeContentPreview", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ? AND channels.contentType = ? AND channels.active = 1
          |ORDER BY channels.sourceOrder, channels.id
          |LIMIT ?
          """.trimMargin(), "channels", "favourite_channels", parameters = 3, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        bindLong(2, limit)
      }) { channelRow(it, ::ObserveContentPreview) }

  /** A page of movies or series, English-marked groups first, then source order. */
  public fun observeVodEnglishPage(
    playlistId: Long,
    contentType: ChannelContentType,
    normalizedText: String,
    limit: Long,
  ): Query<ObserveVodEnglishPage> =
      select("observeVodEnglishPage", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ?1 AND channels.contentType = ?2 AND channels.active = 1
          |  AND (?3 = '' OR channels.name LIKE '%' || ?3 || '%')
          |ORDER BY $ENGLISH_GROUP_FIRST, channels.sourceOrder, channels.id
          |LIMIT ?4
          """.trimMargin(), "channels", "favourite_channels", parameters = 4, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        bindString(2, normalizedText)
        bindLong(3, limit)
      }) { channelRow(it, ::ObserveVodEnglishPage) }

  /**
   * Candidate rows for a VOD search: [query] in the name, tvg-name or group, or a group that
   * names [countryAlias] or carries the [languageTag] prefix ("RO|", "RO -", "|RO|"). The caller
   * filters and ranks the candidates.
   */
  public fun observeVodSearchPage(
    playlistId: Long,
    contentType: ChannelContentType,
    query: String,
    countryAlias: String,
    languageTag: String,
    limitValue: Long,
  ): Query<ObserveVodSearchPage> =
      select("observeVodSearchPage", """
          |$CHANNEL_ROWS
          |WHERE channels.playlistId = ?1 AND channels.contentType = ?2 AND channels.active = 1
          |  AND (
          |    channels.name LIKE '%' || ?3 || '%'
          |    OR channels.tvgName LIKE '%' || ?3 || '%'
          |    OR channels.groupTitle LIKE '%' || ?3 || '%'
          |    OR (?4 <> '' AND channels.groupTitle LIKE '%' || ?4 || '%')
          |    OR (?5 <> '' AND (channels.groupTitle LIKE ?5 || '|%' OR channels.groupTitle LIKE ?5 || ' %'
          |      OR channels.groupTitle LIKE '%|' || ?5 || '|%'))
          |  )
          |ORDER BY channels.sourceOrder, channels.id
          |LIMIT ?6
          """.trimMargin(), "channels", "favourite_channels", parameters = 6, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
        bindString(2, query)
        bindString(3, countryAlias)
        bindString(4, languageTag)
        bindLong(5, limitValue)
      }) { channelRow(it, ::ObserveVodSearchPage) }

  /** Group titles in first-appearance order; a missing group counts as "Other". */
  public fun observeGroups(playlistId: Long, contentType: ChannelContentType): Query<ObserveGroups> =
      select("observeGroups", """
          |SELECT COALESCE(groupTitle, 'Other') FROM channels
          |WHERE playlistId = ? AND contentType = ? AND active = 1
          |GROUP BY COALESCE(groupTitle, 'Other')
          |ORDER BY MIN(sourceOrder)
          """.trimMargin(), "channels", parameters = 2, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
      }) { ObserveGroups(it.getString(0)) }

  /**
   * Counts active channels of every content type for each raw groupTitle. Unlike observeGroups
   * there is no COALESCE, so channels without a group form their own row with a null title. ORDER
   * BY MIN(sourceOrder) lists groups by where they first appear. Example: rows (News, 1), (null,
   * 2) and (News, 5) give News with 2, then null with 1.
   */
  public fun observeGroupCounts(playlistId: Long): Query<ObserveGroupCounts> =
      select("observeGroupCounts", """
          |SELECT groupTitle, COUNT(*) FROM channels
          |WHERE playlistId = ? AND active = 1
          |GROUP BY groupTitle
          |ORDER BY MIN(sourceOrder)
          """.trimMargin(), "channels", parameters = 1, binders = { bindLong(0, playlistId) }) {
        // Column 0 is read as nullable because of the null group. COUNT(*) is never null, hence
        // the !!.
        ObserveGroupCounts(it.getString(0), it.getLong(1)!!)
      }

  /**
   * Same grouping and order as observeGroupCounts, limited to one content type.
   */
  public fun observeGroupCountsForContentType(
    playlistId: Long,
    contentType: ChannelContentType,
  ): Query<ObserveGroupCountsForContentType> =
      select("observeGroupCountsForContentType", """
          |SELECT groupTitle, COUNT(*) FROM channels
          |WHERE playlistId = ? AND contentType = ? AND active = 1
          |GROUP BY groupTitle
          |ORDER BY MIN(sourceOrder)
          """.trimMargin(), "channels", parameters = 2, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
      }) { ObserveGroupCountsForContentType(it.getString(0), it.getLong(1)!!) }

  /**
   * Counts every row of channels, active or inactive, across all playlists.
   */
  public fun countAllChannels(): Query<Long> =
      select("countAllChannels", "SELECT COUNT(*) FROM channels", "channels") { it.getLong(0)!! }

  /**
   * Includes the inactive channels that a refresh keeps, so the result can exceed the sum of
   * countChannelsByType over all types.
   */
  public fun countChannelsForPlaylist(playlistId: Long): Query<Long> =
      select("countChannelsForPlaylist", "SELECT COUNT(*) FROM channels WHERE playlistId = ?",
          "channels", parameters = 1, binders = { bindLong(0, playlistId) }) { it.getLong(0)!! }

  /**
   * Listens to playlists as well as channels because the playlist ids come from a subquery on
   * playlists. Once those playlists are deleted, the count is 0.
   */
  public fun countChannelsForPlaylistSources(sources: Collection<String>): Query<Long> =
      select("countChannelsForPlaylistSources", """
          |SELECT COUNT(*) FROM channels
          |WHERE playlistId IN (SELECT id FROM playlists WHERE source IN ${createArguments(sources.size)})
          """.trimMargin(), "channels", "playlists", parameters = sources.size, dynamic = true,
          binders = { sources.forEachIndexed { index, source -> bindString(index, source) } }) {
        it.getLong(0)!!
      }

  /**
   * Counts only active rows, the same filter the channel list queries use.
   */
  public fun countChannelsByType(playlistId: Long, contentType: ChannelContentType): Query<Long> =
      select("countChannelsByType",
          "SELECT COUNT(*) FROM channels WHERE playlistId = ? AND contentType = ? AND active = 1",
          "channels", parameters = 2, binders = {
        bindLong(0, playlistId)
        bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
      }) { it.getLong(0)!! }

  /**
   * Binds eleven values. The SQL fixes active to 1 and missingSince to NULL, so a new channel is
   * always visible. Once createChannelIndexPlaylistUid has run, a second channelUid within the
   * same playlistId makes this insert fail on the unique index.
   */
  public fun insertChannel(
    playlistId: Long,
    channelUid: String,
    identityKey: String,
    name: String,
    streamUrl: String,
    logoUrl: String?,
    groupTitle: String?,
    tvgId: String?,
    tvgName: String?,
    contentType: ChannelContentType,
    sourceOrder: Long,
  ) {
    statement("insertChannel", """
        |INSERT INTO channels(playlistId, channelUid, identityKey, name, streamUrl, logoUrl, groupTitle,
        |    tvgId, tvgName, contentType, sourceOrder, active, missingSince)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)
        """.trimMargin(), 11, "channels") {
      bindLong(0, playlistId)
      bindString(1, channelUid)
      bindString(2, identityKey)
      bindString(3, name)
      bindString(4, streamUrl)
      bindString(5, logoUrl)
      bindString(6, groupTitle)
      bindString(7, tvgId)
      bindString(8, tvgName)
      // contentType goes through the channels adapter, the same encoding every contentType filter
      // binds, so stored and queried values compare equal.
      bindString(9, channelsAdapter.contentTypeAdapter.encode(contentType))
      // sourceOrder drives the ORDER BY of every channel list query and the first-appearance order
      // of groups.
      bindLong(10, sourceOrder)
    }
  }

  /**
   * Removes the playlist's active and inactive rows and notifies only channels. The
   * favourite_channels rows of those channels stay until deleteOrphanFavourites runs.
   */
  public fun deleteChannelsForPlaylist(playlistId: Long) {
    statement("deleteChannelsForPlaylist", "DELETE FROM channels WHERE playlistId = ?", 1, "channels") {
      bindLong(0, playlistId)
    }
  }

  /**
   * Needs the playlists rows to still exist, because the subquery resolves sources to ids. Call it
   * before deletePlaylistsBySource.
   */
  public fun deleteChannelsForPlaylistSources(sources: Collection<String>) {
    statement("deleteChannelsForPlaylistSources", """
        |DELETE FROM channels
        |WHERE playlistId IN (SELECT id FROM playlists WHERE source IN ${createArguments(sources.size)})
        """.trimMargin(), sources.size, "channels", dynamic = true) {
      sources.forEachIndexed { index, source -> bindString(index, source) }
    }
  }

  /**
   * Leaves favourite_channels as it is; deleteOrphanFavourites removes the rows that pointed at
   * deleted channels.
   */
  public fun deleteAllChannels() {
    statement("deleteAllChannels", "DELETE FROM channels", 0, "channels")
  }

  /** For writes made through the raw driver, which notify no listener by themselves. */
  public fun notifyChannelsChanged() {
    // Uses its own label hash as the notification identifier. Inside a transaction the "channels"
    // listeners fire at commit; otherwise they fire at once.
    notifyQueries("notifyChannelsChanged".hashCode()) { emit -> emit("channels") }
  }

  /**
   * Index statements name no tables, so they notify no query. IF NOT EXISTS lets the create run
   * again without an error.
   */
  public fun createChannelIndexPlaylistUid() {
    // The unique pair (playlistId, channelUid) means getChannelRecordingSourceByUid finds at most
    // one row. It also makes a duplicate uid within one playlist fail on insert.
    statement("createChannelIndexPlaylistUid",
        "CREATE UNIQUE INDEX IF NOT EXISTS index_channels_playlist_uid ON channels(playlistId, channelUid)", 0)
  }

  /**
   * Follows the refresh identity-key join, which filters on playlistId, contentType and
   * identityKey in that column order.
   */
  public fun createChannelIndexPlaylistIdentity() {
    statement("createChannelIndexPlaylistIdentity",
        "CREATE INDEX IF NOT EXISTS index_channels_playlist_identity ON channels(playlistId, contentType, identityKey)",
        0)
  }

  /**
   * Matches the stream URL refresh join and the favourite lookups that filter on playlistId,
   * contentType and streamUrl.
   */
  public fun createChannelIndexPlaylistStream() {
    statement("createChannelIndexPlaylistStream",
        "CREATE INDEX IF NOT EXISTS index_channels_playlist_stream ON channels(playlistId, contentType, streamUrl)",
        0)
  }

  /**
   * Declared with COLLATE NOCASE to match the NOCASE tvgId comparison in
   * matchRefreshChannelsByTvgId.
   */
  public fun createChannelIndexPlaylistTvg() {
    statement("createChannelIndexPlaylistTvg",
        "CREATE INDEX IF NOT EXISTS index_channels_playlist_tvg ON channels(playlistId, contentType, tvgId COLLATE NOCASE)",
        0)
  }

  /**
   * Both text columns are NOCASE, like the name and group comparison of
   * matchRefreshChannelsByNameAndGroup.
   */
  public fun createChannelIndexPlaylistNameGroup() {
    statement("createChannelIndexPlaylistNameGroup", """
        |CREATE INDEX IF NOT EXISTS index_channels_playlist_name_group
        |ON channels(playlistId, contentType, name COLLATE NOCASE, groupTitle COLLATE NOCASE)
        """.trimMargin(), 0)
  }

  /**
   * Column order follows the list queries: filter on playlistId and active, then contentType, then
   * sort by sourceOrder.
   */
  public fun createChannelIndexActiveContentOrder() {
    statement("createChannelIndexActiveContentOrder",
        "CREATE INDEX IF NOT EXISTS index_channels_playlist_active_content_order ON channels(playlistId, active, contentType, sourceOrder)",
        0)
  }

  /**
   * IF EXISTS makes dropping an absent index a no-op, so each drop can run whatever state the
   * schema is in.
   */
  public fun dropChannelIndexPlaylistUid() {
    statement("dropChannelIndexPlaylistUid", "DROP INDEX IF EXISTS index_channels_playlist_uid", 0)
  }

  public fun dropChannelIndexPlaylistIdentity() {
    statement("dropChannelIndexPlaylistIdentity", "DROP INDEX IF EXISTS index_channels_playlist_identity", 0)
  }

  public fun dropChannelIndexPlaylistStream() {
    statement("dropChannelIndexPlaylistStream", "DROP INDEX IF EXISTS index_channels_playlist_stream", 0)
  }

  public fun dropChannelIndexPlaylistTvg() {
    statement("dropChannelIndexPlaylistTvg", "DROP INDEX IF EXISTS index_channels_playlist_tvg", 0)
  }

  public fun dropChannelIndexPlaylistNameGroup() {
    statement("dropChannelIndexPlaylistNameGroup", "DROP INDEX IF EXISTS index_channels_playlist_name_group", 0)
  }

  public fun dropChannelIndexActiveContentOrder() {
    statement("dropChannelIndexActiveContentOrder",
        "DROP INDEX IF EXISTS index_channels_playlist_active_content_order", 0)
  }

  // The rebuilt indexes carry the names create() gives them, so these drop the same indexes again
  // after a rebuild that stopped half way.
  public fun dropRebuiltChannelIndexPlaylistUid() = dropChannelIndexPlaylistUid()

  public fun dropRebuiltChannelIndexPlaylistIdentity() = dropChannelIndexPlaylistIdentity()

  public fun dropRebuiltChannelIndexPlaylistStream() = dropChannelIndexPlaylistStream()

  public fun dropRebuiltChannelIndexPlaylistTvg() = dropChannelIndexPlaylistTvg()

  public fun dropRebuiltChannelIndexPlaylistNameGroup() = dropChannelIndexPlaylistNameGroup()

  public fun dropRebuiltChannelIndexActiveContentOrder() = dropChannelIndexActiveContentOrder()

  // ── playlist refresh: match the channels of a temporary import to the target playlist ──────

  public fun clearChannelRefreshMatches() {
    // Empties the whole matches table, not only one playlist's pairs. The match steps skip any row
    // already listed here, so this must run before the first match of a refresh; otherwise old
    // pairs block new ones.
    statement("clearChannelRefreshMatches", "DELETE FROM channel_refresh_matches", 0,
        "channel_refresh_matches")
  }

  /**
   * Pairs rows on exact stream URL equality. matchRefreshChannels also requires target and
   * temporary rows to share contentType.
   */
  public fun matchRefreshChannelsByStreamUrl(
    targetPlaylistId: Long,
    temporaryPlaylistId: Long,
    contentType: ChannelContentType,
  ) = matchRefreshChannels("matchRefreshChannelsByStreamUrl", "target.streamUrl = temporary.streamUrl",
      targetPlaylistId, temporaryPlaylistId, contentType)

  /**
   * An empty temporary tvgId never matches, and a null one fails the <> test as well, so only real
   * ids pair up. The comparison ignores ASCII case.
   */
  public fun matchRefreshChannelsByTvgId(
    targetPlaylistId: Long,
    temporaryPlaylistId: Long,
    contentType: ChannelContentType,
  ) = matchRefreshChannels("matchRefreshChannelsByTvgId",
      "temporary.tvgId <> '' AND target.tvgId = temporary.tvgId COLLATE NOCASE",
      targetPlaylistId, temporaryPlaylistId, contentType)

  /**
   * Blank identity keys are excluded the same way, so rows without a key are left to the name and
   * group rule.
   */
  public fun matchRefreshChannelsByIdentityKey(
    targetPlaylistId: Long,
    temporaryPlaylistId: Long,
    contentType: ChannelContentType,
  ) = matchRefreshChannels("matchRefreshChannelsByIdentityKey",
      "temporary.identityKey <> '' AND target.identityKey = temporary.identityKey",
      targetPlaylistId, temporaryPlaylistId, contentType)

  /**
   * Names compare without ASCII case, and a null group equals an empty one. Example: "News" with
   * no group pairs with "NEWS" whose group is ''.
   */
  public fun matchRefreshChannelsByNameAndGroup(
    targetPlaylistId: Long,
    temporaryPlaylistId: Long,
    contentType: ChannelContentType,
  ) = matchRefreshChannels("matchRefreshChannelsByNameAndGroup", """
      |target.name = temporary.name COLLATE NOCASE
      |    AND COALESCE(target.groupTitle, '') = COALESCE(temporary.groupTitle, '') COLLATE NOCASE
      """.trimMargin(), targetPlaylistId, temporaryPlaylistId, contentType)

  /** Target rows of [contentType] that no temporary row matched become inactive from [missingSince]. */
  public fun deactivateChannelsForRefresh(
    missingSince: Long,
    targetPlaylistId: Long,
    contentType: ChannelContentType,
  ) {
    // COALESCE keeps the first missingSince. A row missing since 1000 keeps 1000 on a later
    // refresh at 5000, so the age that pruneInactiveChannels measures runs from the first refresh
    // that lost the row. The NOT IN reads every pair in channel_refresh_matches, so this refresh's
    // match steps must run first.
    statement("deactivateChannelsForRefresh", """
        |UPDATE channels SET active = 0, missingSince = COALESCE(missingSince, ?)
        |WHERE playlistId = ? AND contentType = ?
        |  AND id NOT IN (SELECT targetChannelId FROM channel_refresh_matches)
        """.trimMargin(), 3, "channels") {
      bindLong(0, missingSince)
      bindLong(1, targetPlaylistId)
      bindString(2, channelsAdapter.contentTypeAdapter.encode(contentType))
    }
  }

  /** Matched target rows take the temporary row's fields and keep their id, uid and favourite. */
  public fun applyMatchedChannelRefresh() {
    // Reads every pair in channel_refresh_matches with no playlist or type filter. Each target row
    // takes name, URLs, group, tvg fields, sourceOrder and identityKey from its temporary partner.
    // It becomes active again with missingSince cleared. Binds nothing and notifies only channels.
    statement("applyMatchedChannelRefresh", """
        |UPDATE channels SET
        |    name = temporary.name, streamUrl = temporary.streamUrl, logoUrl = temporary.logoUrl,
        |    groupTitle = temporary.groupTitle, tvgId = temporary.tvgId, tvgName = temporary.tvgName,
        |    sourceOrder = temporary.sourceOrder, identityKey = temporary.identityKey,
        |    active = 1, missingSince = NULL
        |FROM channel_refresh_matches AS matches
        |JOIN channels AS temporary ON temporary.id = matches.temporaryChannelId
        |WHERE channels.id = matches.targetChannelId
        """.trimMargin(), 0, "channels")
  }

  /**
   * Copies temporary rows of [contentType] that no rule matched into the target playlist as active
   * rows, keeping their channelUid and identityKey. Matched rows are not copied, since
   * applyMatchedChannelRefresh carries their fields into the target row.
   */
  public fun insertUnmatchedRefreshChannels(
    targetPlaylistId: Long,
    temporaryPlaylistId: Long,
    contentType: ChannelContentType,
  ) {
    statement("insertUnmatchedRefreshChannels", """
        |INSERT INTO channels(playlistId, name, streamUrl, logoUrl, groupTitle, tvgId, tvgName,
        |    contentType, sourceOrder, channelUid, identityKey, active, missingSince)
        |SELECT ?, name, streamUrl, logoUrl, groupTitle, tvgId, tvgName,
        |    contentType, sourceOrder, channelUid, identityKey, 1, NULL
        |FROM channels
        |WHERE playlistId = ? AND contentType = ?
        |  AND id NOT IN (SELECT temporaryChannelId FROM channel_refresh_matches)
        """.trimMargin(), 3, "channels") {
      // Index 0 is the target id written into the new rows. Index 1 selects the source rows of the
      // temporary playlist.
      bindLong(0, targetPlaylistId)
      bindLong(1, temporaryPlaylistId)
      bindString(2, channelsAdapter.contentTypeAdapter.encode(contentType))
    }
  }

  /**
   * Deletes only rows that are inactive with a missingSince strictly before cutoff. With cutoff
   * 5000, a row missing since 4999 goes and one missing since 5000 stays. Active rows are never
   * removed here.
   */
  public fun pruneInactiveChannels(targetPlaylistId: Long, cutoff: Long) {
    statement("pruneInactiveChannels", """
        |DELETE FROM channels
        |WHERE playlistId = ? AND active = 0 AND missingSince IS NOT NULL AND missingSince < ?
        """.trimMargin(), 2, "channels") {
      bindLong(0, targetPlaylistId)
      bindLong(1, cutoff)
    }
  }

  // ── content classification repairs (same rules as normalizeContentType) ────────────────────

  public fun repairAdultBuckets() {
    // Any non-LIVE row whose group plus name contains an adult marker becomes LIVE. The markers()
    // text sits in parentheses because it is a chain of ORs, which would otherwise bind looser
    // than the AND before it.
    statement("repairAdultBuckets", """
        |UPDATE channels SET contentType = 'LIVE'
        |WHERE contentType <> 'LIVE' AND (${markers("LOWER(COALESCE(groupTitle, '') || ' ' || name)", ADULT_MARKERS)})
        """.trimMargin(), 0, "channels")
  }

  /**
   * Sport markers move a row to LIVE only when its URL has neither a movie nor a series path. A
   * row at a .../movie/... URL keeps its type.
   */
  public fun repairSportBuckets() {
    statement("repairSportBuckets", """
        |UPDATE channels SET contentType = 'LIVE'
        |WHERE contentType <> 'LIVE' AND $NO_VOD_PATH
        |  AND (${markers("LOWER(COALESCE(groupTitle, '') || ' ' || name)", SPORT_MARKERS)})
        """.trimMargin(), 0, "channels")
  }

  /**
   * Moves only LIVE rows without "/live/" in the URL to MOVIE, based on a group marker. Rows whose
   * group or name carries an adult or sport marker stay LIVE, so this does not undo the two
   * repairs above. Example: group "VOD | Action" lowercases to "vod | action", contains "vod |",
   * and becomes MOVIE.
   */
  public fun repairMovieBuckets() {
    statement("repairMovieBuckets", """
        |UPDATE channels SET contentType = 'MOVIE'
        |WHERE contentType = 'LIVE' AND LOWER(streamUrl) NOT LIKE '%/live/%'
        |  AND (${markers("LOWER(COALESCE(groupTitle, ''))", listOf("movie", "film", "vod |", "| vod", "new release"))})
        |  AND NOT (${markers("LOWER(COALESCE(groupTitle, '') || ' ' || name)", ADULT_MARKERS + SPORT_MARKERS)})
        """.trimMargin(), 0, "channels")
  }

  /**
   * Here the URL path decides: "/movie/" or "/movies/" anywhere in the lowercased URL.
   * Adult-marked rows stay LIVE. Sport markers are not checked here.
   */
  public fun repairMoviesByStreamUrl() {
    statement("repairMoviesByStreamUrl", """
        |UPDATE channels SET contentType = 'MOVIE'
        |WHERE contentType = 'LIVE' AND (LOWER(streamUrl) LIKE '%/movie/%' OR LOWER(streamUrl) LIKE '%/movies/%')
        |  AND NOT (${markers("LOWER(COALESCE(groupTitle, '') || ' ' || name)", ADULT_MARKERS)})
        """.trimMargin(), 0, "channels")
  }

  /**
   * Turns MOVIE rows back to LIVE when group plus name contains the marker word in the LIKE and
   * the URL has no movie or series path.
   */
  public fun repairVodafoneFalseMovies() {
    statement("repairVodafoneFalseMovies", """
        |UPDATE channels SET contentType = 'LIVE'
        |WHERE contentType = 'MOVIE' AND $NO_VOD_PATH
        |  AND LOWER(COALESCE(groupTitle, '') || ' ' || name) LIKE '%vodafone%'
        """.trimMargin(), 0, "channels")
  }

  /**
   * Needs a series word in the group, a URL with no movie or live path, and no adult or sport
   * marker. "shows" and "season" match as substrings, so a group such as "Talk Shows" or
   * "Seasonal" also qualifies.
   */
  public fun repairSeriesBuckets() {
    statement("repairSeriesBuckets", """
        |UPDATE channels SET contentType = 'SERIES'
        |WHERE contentType <> 'SERIES' AND LOWER(streamUrl) NOT LIKE '%/movie/%'
        |  AND LOWER(streamUrl) NOT LIKE '%/live/%'
        |  AND (${markers("LOWER(COALESCE(groupTitle, ''))", listOf("series", "tv show", "shows", "season", "episode", "boxset", "box set"))})
        |  AND NOT (${markers("LOWER(COALESCE(groupTitle, '') || ' ' || name)", ADULT_MARKERS + SPORT_MARKERS)})
        """.trimMargin(), 0, "channels")
  }

  /**
   * GLOB is case-sensitive, which is why the name is lowercased and the patterns use s and e.
   * Example: "Show S01E02" becomes "show s01e02" and matches *s[0-9][0-9]e[0-9]*. "S1 E2" matches
   * the form with a space.
   */
  public fun repairSeriesByEpisodeMarker() {
    statement("repairSeriesByEpisodeMarker", """
        |UPDATE channels SET contentType = 'SERIES'
        |WHERE contentType <> 'SERIES' AND LOWER(streamUrl) NOT LIKE '%/movie/%'
        |  AND (LOWER(name) GLOB '*s[0-9]e[0-9]*' OR LOWER(name) GLOB '*s[0-9][0-9]e[0-9]*'
        |    OR LOWER(name) GLOB '*s[0-9] e[0-9]*' OR LOWER(name) GLOB '*s[0-9][0-9] e[0-9]*')
        |  AND NOT (${markers("LOWER(COALESCE(groupTitle, '') || ' ' || name)", ADULT_MARKERS)})
        """.trimMargin(), 0, "channels")
  }

  /**
   * Only the URL decides: a "/series/" path or an action=get_series_info parameter makes the row
   * SERIES. There is no adult or sport check, so running this after repairAdultBuckets can move an
   * adult-marked row with such a URL to SERIES.
   */
  public fun repairSeriesByApiUrl() {
    statement("repairSeriesByApiUrl", """
        |UPDATE channels SET contentType = 'SERIES'
        |WHERE contentType <> 'SERIES'
        |  AND (LOWER(streamUrl) LIKE '%/series/%' OR LOWER(streamUrl) LIKE '%action=get_series_info%')
        """.trimMargin(), 0, "channels")
  }

  // ── favourites ─────────────────────────────────────────────────────────────────────────────

  public fun addFavourite(channelId: Long, addedAt: Long) {
    // When the insert hits a uniqueness conflict, OR IGNORE drops it and the stored row stays,
    // addedAt included. So favouriting a channel again keeps its place in the favourite order.
    statement("addFavourite", "INSERT OR IGNORE INTO favourite_channels(channelId, addedAt) VALUES (?, ?)",
        2, "favourite_channels") {
      bindLong(0, channelId)
      bindLong(1, addedAt)
    }
  }

  /**
   * Removes the favourite of this channel id only. Favourites of equivalent rows in other
   * playlists stay.
   */
  public fun removeFavourite(channelId: Long) {
    statement("removeFavourite", "DELETE FROM favourite_channels WHERE channelId = ?", 1,
        "favourite_channels") { bindLong(0, channelId) }
  }

  /** Also marks the rows of [activePlaylistId] with the same type, stream URL and name. */
  public fun addEquivalentFavourite(
    addedAt: Long,
    activePlaylistId: Long,
    contentType: ChannelContentType,
    streamUrl: String,
    name: String,
  ) {
    // Every row in the playlist with exactly that type, stream URL and name gets the same addedAt.
    // Inactive rows are included, since there is no active filter.
    statement("addEquivalentFavourite", """
        |INSERT OR IGNORE INTO favourite_channels(channelId, addedAt)
        |SELECT id, ? FROM channels
        |WHERE playlistId = ? AND contentType = ? AND streamUrl = ? AND name = ?
        """.trimMargin(), 5, "favourite_channels") {
      // addedAt binds first because its ? sits in the SELECT list, before the WHERE placeholders.
      bindLong(0, addedAt)
      bindLong(1, activePlaylistId)
      bindString(2, channelsAdapter.contentTypeAdapter.encode(contentType))
      bindString(3, streamUrl)
      bindString(4, name)
    }
  }

  /**
   * Reverses addEquivalentFavourite for one playlist: removes the favourites of every row matching
   * type, stream URL and name.
   */
  public fun removeEquivalentFavourite(
    activePlaylistId: Long,
    contentType: ChannelContentType,
    streamUrl: String,
    name: String,
  ) {
    statement("removeEquivalentFavourite", """
        |DELETE FROM favourite_channels WHERE channelId IN (
        |  SELECT id FROM channels
        |  WHERE playlistId = ? AND contentType = ? AND streamUrl = ? AND name = ?
        |)
        """.trimMargin(), 4, "favourite_channels") {
      bindLong(0, activePlaylistId)
      bindString(1, channelsAdapter.contentTypeAdapter.encode(contentType))
      bindString(2, streamUrl)
      bindString(3, name)
    }
  }

  /** Rows of [playlistId] whose type and stream URL match a favourite elsewhere become favourites. */
  public fun addEquivalentFavouritesFromUrls(addedAt: Long, playlistId: Long) {
    // OR IGNORE skips rows that are already favourites. A favourite inside the same playlist also
    // satisfies the EXISTS, so it pulls in its same-URL siblings there too.
    statement("addEquivalentFavouritesFromUrls", """
        |INSERT OR IGNORE INTO favourite_channels(channelId, addedAt)
        |SELECT channels.id, ? FROM channels
        |WHERE channels.playlistId = ? AND EXISTS (
        |  SELECT 1 FROM favourite_channels JOIN channels AS favourite ON favourite.id = favourite_channels.channelId
        |  WHERE favourite.streamUrl = channels.streamUrl AND favourite.contentType = channels.contentType
        |)
        """.trimMargin(), 2, "favourite_channels") {
      bindLong(0, addedAt)
      bindLong(1, playlistId)
    }
  }

  /**
   * All restored rows get one addedAt, so among them observeFavouriteChannels falls back to
   * sourceOrder. The URLs bind after the two fixed values, from index 2 onward.
   */
  public fun restoreFavouritesByStreamUrls(addedAt: Long, playlistId: Long, streamUrls: Collection<String>) {
    statement("restoreFavouritesByStreamUrls", """
        |INSERT OR IGNORE INTO favourite_channels(channelId, addedAt)
        |SELECT id, ? FROM channels WHERE playlistId = ? AND streamUrl IN ${createArguments(streamUrls.size)}
        """.trimMargin(), streamUrls.size + 2, "favourite_channels", dynamic = true) {
      bindLong(0, addedAt)
      bindLong(1, playlistId)
      // index + 2 skips the addedAt and playlistId placeholders.
      streamUrls.forEachIndexed { index, url -> bindString(index + 2, url) }
    }
  }

  /** Favourites are listed by addedAt, so the position written here is the list order. */
  public fun setChannelFavouriteOrder(addedAt: Long, channelId: Long) {
    // Writing consecutive values such as 1, 2 and 3 sets a new display order. A channel that is
    // not a favourite has no row here, so nothing changes for it.
    statement("setChannelFavouriteOrder", "UPDATE favourite_channels SET addedAt = ? WHERE channelId = ?",
        2, "favourite_channels") {
      bindLong(0, addedAt)
      bindLong(1, channelId)
    }
  }

  /**
   * Runs the same UPDATE under a second name.
   */
  public fun setFavouriteAddedAt(addedAt: Long, channelId: Long) = setChannelFavouriteOrder(addedAt, channelId)

  /**
   * Removes favourite rows whose channel id no longer exists in channels, as left behind by
   * deleteChannelsForPlaylist or pruneInactiveChannels.
   */
  public fun deleteOrphanFavourites() {
    statement("deleteOrphanFavourites",
        "DELETE FROM favourite_channels WHERE channelId NOT IN (SELECT id FROM channels)", 0,
        "favourite_channels")
  }

  /**
   * DISTINCT collapses a URL favourited in several playlists into one value. streamUrl is also the
   * key that restoreFavouritesByStreamUrls and getChannelIdsByStreamUrls take.
   */
  public fun getAllFavouriteStreamUrls(): Query<String> =
      select("getAllFavouriteStreamUrls", """
          |SELECT DISTINCT channels.streamUrl FROM favourite_channels
          |JOIN channels ON channels.id = favourite_channels.channelId
          """.trimMargin(), "channels", "favourite_channels") { it.getString(0)!! }

  /**
   * Searches all playlists and returns active and inactive ids alike.
   */
  public fun getChannelIdsByStreamUrls(streamUrls: Collection<String>): Query<Long> =
      select("getChannelIdsByStreamUrls",
          "SELECT id FROM channels WHERE streamUrl IN ${createArguments(streamUrls.size)}", "channels",
          parameters = streamUrls.size, dynamic = true,
          binders = { streamUrls.forEachIndexed { index, url -> bindString(index, url) } }) {
        it.getLong(0)!!
      }

  /**
   * Inactive favourites stay in favourite_channels but are not counted, so the count agrees with
   * the favourite list, which also shows only active rows.
   */
  public fun observeFavouriteCount(playlistId: Long): Query<Long> =
      select("observeFavouriteCount", """
          |SELECT COUNT(*) FROM favourite_channels
          |JOIN channels ON channels.id = favourite_channels.channelId
          |WHERE channels.playlistId = ? AND channels.active = 1
          """.trimMargin(), "channels", "favourite_channels", parameters = 1,
          binders = { bindLong(0, playlistId) }) { it.getLong(0)!! }

  // ── recent streams ─────────────────────────────────────────────────────────────────────────

  public fun observeRecent(limit: Long): Query<Recent_streams> =
      select("observeRecent", "SELECT * FROM recent_streams ORDER BY playedAt DESC, id DESC LIMIT ?",
          "recent_streams", parameters = 1, binders = { bindLong(0, limit) }) {
        // Column 1 is read as nullable because insertRecent accepts a null channelId. playedAt
        // DESC puts the latest play first, and id DESC breaks equal times in favour of the newest
        // insert.
        Recent_streams(it.getLong(0)!!, it.getLong(1), it.getString(2)!!, it.getString(3)!!,
            it.getString(4), it.getString(5), it.getLong(6)!!)
      }

  /** Playing a stream again moves it to the top instead of listing it twice. */
  public fun insertRecent(
    channelId: Long?,
    channelName: String,
    streamUrl: String,
    logoUrl: String?,
    groupTitle: String?,
    playedAt: Long,
  ) {
    // Deleting by streamUrl first keeps one row per URL. Outside a transaction, the delete and the
    // insert each notify recent_streams listeners, so an observer can run between them.
    statement("insertRecentRemovePrevious", "DELETE FROM recent_streams WHERE streamUrl = ?", 1,
        "recent_streams") { bindString(0, streamUrl) }
    statement("insertRecent", """
        |INSERT INTO recent_streams(channelId, channelName, streamUrl, logoUrl, groupTitle, playedAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6, "recent_streams") {
      // Binding null stores NULL for a stream played without a channel row.
      bindLong(0, channelId)
      bindString(1, channelName)
      bindString(2, streamUrl)
      bindString(3, logoUrl)
      bindString(4, groupTitle)
      bindLong(5, playedAt)
    }
  }

  /**
   * Keeps the newest [limit] rows in the same order observeRecent uses. Example: with limit 2 and
   * rows id 1 at 5, id 2 at 9 and id 3 at 9, ids 3 and 2 stay and id 1 goes. A limit of 0 empties
   * the table.
   */
  public fun trimRecent(limit: Long) {
    statement("trimRecent", """
        |DELETE FROM recent_streams WHERE id NOT IN (
        |  SELECT id FROM recent_streams ORDER BY playedAt DESC, id DESC LIMIT ?
        |)
        """.trimMargin(), 1, "recent_streams") { bindLong(0, limit) }
  }

  public fun clearRecent() {
    statement("clearRecent", "DELETE FROM recent_streams", 0, "recent_streams")
  }

  // ── programme guide ────────────────────────────────────────────────────────────────────────

  /** Programmes of the channel that end after [cutoff], in start order. */
  public fun observeProgrammes(
    playlistId: Long,
    cutoff: Long,
    tvgId: String?,
    tvgName: String?,
    channelName: String,
  ): Query<Epg_programmes> =
      select("observeProgrammes", """
          |SELECT * FROM epg_programmes
          |WHERE playlistId = ?1 AND stopMillis > ?2 AND ${programmeOfChannel(3)}
          |ORDER BY startMillis
          """.trimMargin(), "epg_programmes", parameters = 5, binders = {
        bindLong(0, playlistId)
        bindLong(1, cutoff)
        bindString(2, tvgId)
        bindString(3, tvgName)
        bindString(4, channelName)
      }) { programme(it, ::Epg_programmes) }

  /** Programmes of the channel that overlap [windowStart, windowEnd), in start order. */
  public fun <T : Any> observeProgrammesWindow(
    playlistId: Long,
    windowStart: Long,
    windowEnd: Long,
    tvgId: String?,
    tvgName: String?,
    channelName: String,
    mapper: (
      id: Long,
      playlistId: Long,
      channelId: String?,
      channelName: String?,
      title: String,
      subtitle: String?,
      description: String?,
      startMillis: Long,
      stopMillis: Long,
    ) -> T,
  ): Query<T> =
      select("observeProgrammesWindow", """
          |SELECT * FROM epg_programmes
          |WHERE playlistId = ?1 AND stopMillis > ?2 AND startMillis < ?6 AND ${programmeOfChannel(3)}
          |ORDER BY startMillis
          """.trimMargin(), "epg_programmes", parameters = 6, binders = {
        bindLong(0, playlistId)
        bindLong(1, windowStart)
        bindString(2, tvgId)
        bindString(3, tvgName)
        bindString(4, channelName)
        bindLong(5, windowEnd)
      }) { programme(it, mapper) }

  /**
   * Counts programmes whose stopMillis is after [now], so one still running at now counts too.
   * Example with stop 1000: now 999 counts it, now 1000 does not. Parameters ?3 to ?5 feed
   * programmeOfChannel(3).
   */
  public fun countFutureProgrammesForChannel(
    playlistId: Long,
    now: Long,
    tvgId: String?,
    tvgName: String?,
    channelName: String,
  ): Query<Long> =
      select("countFutureProgrammesForChannel", """
          |SELECT COUNT(*) FROM epg_programmes
          |WHERE playlistId = ?1 AND stopMillis > ?2 AND ${programmeOfChannel(3)}
          """.trimMargin(), "epg_programmes", parameters = 5, binders = {
        bindLong(0, playlistId)
        bindLong(1, now)
        bindString(2, tvgId)
        bindString(3, tvgName)
        bindString(4, channelName)
      }) { it.getLong(0)!! }

  /**
   * Writes straight into epg_programmes and notifies its listeners after each row.
   */
  public fun insertEpgProgramme(
    playlistId: Long,
    channelId: String?,
    channelName: String?,
    title: String,
    subtitle: String?,
    description: String?,
    startMillis: Long,
    stopMillis: Long,
  ) = insertProgramme("insertEpgProgramme", "epg_programmes", playlistId, channelId, channelName,
      title, subtitle, description, startMillis, stopMillis)

  /**
   * Staged rows notify only epg_programmes_staging, which no select here listens to, so guide
   * queries do not re-run while staging rows are written.
   */
  public fun insertStagedEpgProgramme(
    playlistId: Long,
    channelId: String?,
    channelName: String?,
    title: String,
    subtitle: String?,
    description: String?,
    startMillis: Long,
    stopMillis: Long,
  ) = insertProgramme("insertStagedEpgProgramme", "epg_programmes_staging", playlistId, channelId,
      channelName, title, subtitle, description, startMillis, stopMillis)

  /**
   * Clears a playlist's staging rows; promoteStagedEpgProgrammes does not remove them itself.
   */
  public fun deleteStagedEpgProgrammes(playlistId: Long) {
    statement("deleteStagedEpgProgrammes", "DELETE FROM epg_programmes_staging WHERE playlistId = ?", 1,
        "epg_programmes_staging") { bindLong(0, playlistId) }
  }

  /**
   * Copies staged rows into epg_programmes in staging id order, and the copies get new ids. It
   * neither removes the playlist's old programmes nor the staging rows; deleteEpgProgrammes and
   * deleteStagedEpgProgrammes handle those. Only epg_programmes listeners are notified.
   */
  public fun promoteStagedEpgProgrammes(playlistId: Long) {
    statement("promoteStagedEpgProgrammes", """
        |INSERT INTO epg_programmes(playlistId, channelId, channelName, title, subtitle, description,
        |    startMillis, stopMillis)
        |SELECT playlistId, channelId, channelName, title, subtitle, description, startMillis, stopMillis
        |FROM epg_programmes_staging WHERE playlistId = ? ORDER BY id
        """.trimMargin(), 1, "epg_programmes") { bindLong(0, playlistId) }
  }

  /**
   * Removes every guide row of the playlist in one statement and one notification.
   */
  public fun deleteEpgProgrammes(playlistId: Long) {
    statement("deleteEpgProgrammes", "DELETE FROM epg_programmes WHERE playlistId = ?", 1,
        "epg_programmes") { bindLong(0, playlistId) }
  }

  /**
   * Runs the same delete under a second name.
   */
  public fun deleteEpgForPlaylist(playlistId: Long) = deleteEpgProgrammes(playlistId)

  /**
   * Resolves sources to ids through playlists, so it finds nothing once those playlist rows are
   * deleted.
   */
  public fun deleteEpgForPlaylistSources(sources: Collection<String>) {
    statement("deleteEpgForPlaylistSources", """
        |DELETE FROM epg_programmes
        |WHERE playlistId IN (SELECT id FROM playlists WHERE source IN ${createArguments(sources.size)})
        """.trimMargin(), sources.size, "epg_programmes", dynamic = true) {
      sources.forEachIndexed { index, source -> bindString(index, source) }
    }
  }

  /**
   * programmeOfChannel(2) maps ?2 to channelId, ?3 to channelName (used in the tvg-name slot) and
   * ?4 to alternateChannelName. A null or blank value matches nothing, so it removes no rows on
   * its own.
   */
  public fun deleteEpgProgrammesForChannel(
    playlistId: Long,
    channelId: String?,
    channelName: String?,
    alternateChannelName: String,
  ) {
    statement("deleteEpgProgrammesForChannel", """
        |DELETE FROM epg_programmes WHERE playlistId = ?1 AND ${programmeOfChannel(2)}
        """.trimMargin(), 4, "epg_programmes") {
      bindLong(0, playlistId)
      // Index 1 fills ?2, the XMLTV channel id.
      bindString(1, channelId)
      bindString(2, channelName)
      bindString(3, alternateChannelName)
    }
  }

  /**
   * Clears the guide rows of all playlists; staging rows are kept.
   */
  public fun deleteAllEpg() {
    statement("deleteAllEpg", "DELETE FROM epg_programmes", 0, "epg_programmes")
  }

  // ── recordings ─────────────────────────────────────────────────────────────────────────────

  public fun <T : Any> observeRecordingJobs(mapper: RecordingJobMapper<T>): Query<T> =
      select("observeRecordingJobs", "SELECT * FROM recording_jobs ORDER BY scheduledStartMillis, id",
          "recording_jobs") { recordingJob(it, mapper) }

  /**
   * Returns zero or one row for the id, mapped by column position through recordingJob().
   */
  public fun <T : Any> getRecordingJob(id: Long, mapper: RecordingJobMapper<T>): Query<T> =
      select("getRecordingJob", "SELECT * FROM recording_jobs WHERE id = ?", "recording_jobs",
          parameters = 1, binders = { bindLong(0, id) }) { recordingJob(it, mapper) }

  /**
   * Returns only SCHEDULED jobs, earliest start first, with id breaking ties.
   */
  public fun <T : Any> pendingRecordingJobs(mapper: RecordingJobMapper<T>): Query<T> =
      select("pendingRecordingJobs",
          "SELECT * FROM recording_jobs WHERE status = 'SCHEDULED' ORDER BY scheduledStartMillis, id",
          "recording_jobs") { recordingJob(it, mapper) }

  /**
   * Returns jobs in STARTING or RECORDING, in the same order as the full job list.
   */
  public fun <T : Any> activeRecordingJobs(mapper: RecordingJobMapper<T>): Query<T> =
      select("activeRecordingJobs",
          "SELECT * FROM recording_jobs WHERE status IN ('STARTING', 'RECORDING') ORDER BY scheduledStartMillis, id",
          "recording_jobs") { recordingJob(it, mapper) }

  /** The newest job that is not cancelled or failed for this channel and programme window. */
  public fun <T : Any> findScheduledProgramme(
    playlistId: Long,
    channelUid: String,
    scheduledStartMillis: Long,
    scheduledStopMillis: Long,
    mapper: RecordingJobMapper<T>,
  ): Query<T> =
      select("findScheduledProgramme", """
          |SELECT * FROM recording_jobs
          |WHERE playlistId = ? AND channelUid = ? AND scheduledStartMillis = ? AND scheduledStopMillis = ?
          |  AND status NOT IN ('CANCELLED', 'FAILED')
          |ORDER BY id DESC LIMIT 1
          """.trimMargin(), "recording_jobs", parameters = 4, binders = {
        bindLong(0, playlistId)
        bindString(1, channelUid)
        bindLong(2, scheduledStartMillis)
        bindLong(3, scheduledStopMillis)
      }) { recordingJob(it, mapper) }

  /** Scheduled or running jobs other than [excludingId] whose padded window overlaps the given one. */
  public fun countRecordingConflicts(excludingId: Long, windowEnd: Long, windowStart: Long): Query<Long> =
      select("countRecordingConflicts", """
          |SELECT COUNT(*) FROM recording_jobs
          |WHERE id <> ? AND status IN ('SCHEDULED', 'STARTING', 'RECORDING')
          |  AND scheduledStartMillis - startPaddingMillis < ?
          |  AND scheduledStopMillis + endPaddingMillis > ?
          """.trimMargin(), "recording_jobs", parameters = 3, binders = {
        bindLong(0, excludingId)
        bindLong(1, windowEnd)
        bindLong(2, windowStart)
      }) { it.getLong(0)!! }

  /**
   * COALESCE turns the SUM over no rows, which is NULL, into 0. The mapper therefore always gets a
   * number, even though its parameter type allows null.
   */
  public fun <T : Any> storedRecordingBytesExcluding(id: Long, mapper: (COALESCE: Long?) -> T): Query<T> =
      select("storedRecordingBytesExcluding",
          "SELECT COALESCE(SUM(bytesWritten), 0) FROM recording_jobs WHERE id <> ?", "recording_jobs",
          parameters = 1, binders = { bindLong(0, id) }) { mapper(it.getLong(0)) }

  /**
   * status and targetType are free text. The queries filter on SCHEDULED, STARTING, RECORDING,
   * CANCELLED and FAILED, so a job stored with any other status appears in no pending, active or
   * conflict result.
   */
  public fun insertRecordingJob(
    playlistId: Long,
    channelUid: String,
    programmeId: Long?,
    title: String,
    channelName: String,
    scheduledStartMillis: Long,
    scheduledStopMillis: Long,
    startPaddingMillis: Long,
    endPaddingMillis: Long,
    status: String,
    targetType: String,
    outputUri: String?,
    bytesWritten: Long,
    errorMessage: String?,
    createdAt: Long,
  ) {
    statement("insertRecordingJob", """
        |INSERT INTO recording_jobs(playlistId, channelUid, programmeId, title, channelName,
        |    scheduledStartMillis, scheduledStopMillis, startPaddingMillis, endPaddingMillis, status,
        |    targetType, outputUri, bytesWritten, errorMessage, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15, "recording_jobs") {
      bindLong(0, playlistId)
      bindString(1, channelUid)
      // A null programmeId is stored as NULL and read back as a nullable Long at column 3.
      bindLong(2, programmeId)
      bindString(3, title)
      bindString(4, channelName)
      bindLong(5, scheduledStartMillis)
      bindLong(6, scheduledStopMillis)
      bindLong(7, startPaddingMillis)
      bindLong(8, endPaddingMillis)
      bindString(9, status)
      bindString(10, targetType)
      bindString(11, outputUri)
      bindLong(12, bytesWritten)
      bindString(13, errorMessage)
      bindLong(14, createdAt)
    }
  }

  /**
   * A null error clears errorMessage, so setting a new status without an error wipes the previous
   * message.
   */
  public fun updateRecordingStatus(status: String, error: String?, id: Long) {
    statement("updateRecordingStatus", "UPDATE recording_jobs SET status = ?, errorMessage = ? WHERE id = ?",
        3, "recording_jobs") {
      bindString(0, status)
      bindString(1, error)
      bindLong(2, id)
    }
  }

  /** A null [outputUri] keeps the stored one. */
  public fun updateRecordingProgress(bytesWritten: Long, outputUri: String?, id: Long) {
    // bytesWritten is overwritten with the given value, not added to the stored one.
    statement("updateRecordingProgress",
        "UPDATE recording_jobs SET bytesWritten = ?, outputUri = COALESCE(?, outputUri) WHERE id = ?", 3,
        "recording_jobs") {
      bindLong(0, bytesWritten)
      bindString(1, outputUri)
      bindLong(2, id)
    }
  }

  /**
   * Changes only the status and keeps the row. findScheduledProgramme and countRecordingConflicts
   * then ignore the job.
   */
  public fun cancelRecordingJob(id: Long) {
    statement("cancelRecordingJob", "UPDATE recording_jobs SET status = 'CANCELLED' WHERE id = ?", 1,
        "recording_jobs") { bindLong(0, id) }
  }

  /**
   * Removes the row, so its bytes no longer count in storedRecordingBytesExcluding.
   */
  public fun deleteRecordingJob(id: Long) {
    statement("deleteRecordingJob", "DELETE FROM recording_jobs WHERE id = ?", 1, "recording_jobs") {
      bindLong(0, id)
    }
  }

  public fun deleteAllRecordingEntries() {
    statement("deleteAllRecordingEntries", "DELETE FROM recording_jobs", 0, "recording_jobs")
  }

  /**
   * Has no active filter, so a channel deactivated by a refresh still resolves by id.
   */
  public fun <T : Any> getChannelRecordingSource(id: Long, mapper: RecordingSourceMapper<T>): Query<T> =
      select("getChannelRecordingSource", "$RECORDING_SOURCE WHERE id = ?", "channels", parameters = 1,
          binders = { bindLong(0, id) }) { recordingSource(it, mapper) }

  /**
   * With index_channels_playlist_uid in place, at most one row can match; without it, several can.
   */
  public fun <T : Any> getChannelRecordingSourceByUid(
    playlistId: Long,
    channelUid: String,
    mapper: RecordingSourceMapper<T>,
  ): Query<T> =
      select("getChannelRecordingSourceByUid", "$RECORDING_SOURCE WHERE playlistId = ? AND channelUid = ?",
          "channels", parameters = 2, binders = {
        bindLong(0, playlistId)
        bindString(1, channelUid)
      }) { recordingSource(it, mapper) }

  /**
   * Lists rules by createdAt, with id ordering equal times.
   */
  public fun <T : Any> observeRecordingRules(mapper: RecordingRuleMapper<T>): Query<T> =
      select("observeRecordingRules", "SELECT * FROM recording_rules ORDER BY createdAt, id",
          "recording_rules") { recordingRule(it, mapper) }

  /**
   * Returns enabled rules only, in id order rather than createdAt order.
   */
  public fun <T : Any> enabledRecordingRules(mapper: RecordingRuleMapper<T>): Query<T> =
      select("enabledRecordingRules", "SELECT * FROM recording_rules WHERE enabled = 1 ORDER BY id",
          "recording_rules") { recordingRule(it, mapper) }

  /** A rule that already exists for the same playlist, channel and title is kept as it is. */
  public fun insertRecordingRule(
    playlistId: Long,
    channelUid: String,
    titleKey: String,
    displayTitle: String,
    enabled: Boolean,
    createdAt: Long,
  ) {
    statement("insertRecordingRule", """
        |INSERT OR IGNORE INTO recording_rules(playlistId, channelUid, titleKey, displayTitle, enabled, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6, "recording_rules") {
      bindLong(0, playlistId)
      bindString(1, channelUid)
      bindString(2, titleKey)
      bindString(3, displayTitle)
      // bindBoolean stores the flag; recordingRule() reads it back as true only when the column
      // holds 1.
      bindBoolean(4, enabled)
      bindLong(5, createdAt)
    }
  }

  public fun deleteRecordingRule(id: Long) {
    statement("deleteRecordingRule", "DELETE FROM recording_rules WHERE id = ?", 1, "recording_rules") {
      bindLong(0, id)
    }
  }

  public fun deleteAllRecordingRules() {
    statement("deleteAllRecordingRules", "DELETE FROM recording_rules", 0, "recording_rules")
  }

  /**
   * Reads only the row with id 1. If that row is missing, the query returns no row.
   */
  public fun <T : Any> getRecordingSettings(
    mapper: (
      id: Long,
      targetType: String,
      outputUri: String?,
      nasBaseUrl: String?,
      maximumConcurrentRecordings: Long,
      defaultStartPaddingMillis: Long,
      defaultEndPaddingMillis: Long,
    ) -> T,
  ): Query<T> =
      select("getRecordingSettings", "SELECT * FROM recording_settings WHERE id = 1", "recording_settings") {
        mapper(it.getLong(0)!!, it.getString(1)!!, it.getString(2), it.getString(3), it.getLong(4)!!,
            it.getLong(5)!!, it.getLong(6)!!)
      }

  /**
   * Updates only row 1. Without that row, no row changes and no error is raised.
   */
  public fun updateRecordingSettings(
    targetType: String,
    outputUri: String?,
    nasBaseUrl: String?,
    maximumConcurrentRecordings: Long,
    defaultStartPaddingMillis: Long,
    defaultEndPaddingMillis: Long,
  ) {
    statement("updateRecordingSettings", """
        |UPDATE recording_settings SET targetType = ?, outputUri = ?, nasBaseUrl = ?,
        |    maximumConcurrentRecordings = ?, defaultStartPaddingMillis = ?, defaultEndPaddingMillis = ?
        |WHERE id = 1
        """.trimMargin(), 6, "recording_settings") {
      bindString(0, targetType)
      bindString(1, outputUri)
      bindString(2, nasBaseUrl)
      bindLong(3, maximumConcurrentRecordings)
      bindLong(4, defaultStartPaddingMillis)
      bindLong(5, defaultEndPaddingMillis)
    }
  }

  // ── taste profile and movie genome cache ───────────────────────────────────────────────────

  public fun getTasteProfileDimension(dimension: String): Query<Taste_profile> =
      select("getTasteProfileDimension", "SELECT * FROM taste_profile WHERE dimension = ?", "taste_profile",
          parameters = 1, binders = { bindString(0, dimension) }) {
        // Reads the dimension and its score by position. A dimension never written gives no row.
        Taste_profile(it.getString(0)!!, it.getDouble(1)!!)
      }

  /**
   * OR REPLACE deletes any row that conflicts on a unique key and inserts the new one. A later
   * score for the same key therefore replaces the earlier score rather than adding to it.
   */
  public fun updateTasteProfile(dimension: String, affinityScore: Double) {
    statement("updateTasteProfile",
        "INSERT OR REPLACE INTO taste_profile(dimension, affinityScore) VALUES (?, ?)", 2, "taste_profile") {
      bindString(0, dimension)
      bindDouble(1, affinityScore)
    }
  }

  /** Older interest fades: every score loses 5 % before a new view adds its weight. */
  public fun decayTasteProfile() {
    // Example: 2.0 becomes 1.9, and after ten runs about 1.197 (2.0 × 0.95^10).
    statement("decayTasteProfile", "UPDATE taste_profile SET affinityScore = affinityScore * 0.95", 0,
        "taste_profile")
  }

  /**
   * Only titleKey is required; each of the seven genome columns may be null.
   */
  public fun getMovieGenome(titleKey: String): Query<Movie_genome_cache> =
      select("getMovieGenome", "SELECT * FROM movie_genome_cache WHERE titleKey = ?", "movie_genome_cache",
          parameters = 1, binders = { bindString(0, titleKey) }) {
        Movie_genome_cache(it.getString(0)!!, it.getString(1), it.getString(2), it.getString(3),
            it.getString(4), it.getString(5), it.getString(6), it.getString(7))
      }

  /**
   * With OR REPLACE the whole row is rewritten, so a null argument clears a value stored by an
   * earlier insert.
   */
  public fun insertMovieGenome(
    titleKey: String,
    archetype: String?,
    emotion: String?,
    setting: String?,
    tone: String?,
    genreAffinity: String?,
    era: String?,
    maturity: String?,
  ) {
    statement("insertMovieGenome", """
        |INSERT OR REPLACE INTO movie_genome_cache(titleKey, archetype, emotion, setting, tone,
        |    genreAffinity, era, maturity)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8, "movie_genome_cache") {
      bindString(0, titleKey)
      bindString(1, archetype)
      bindString(2, emotion)
      bindString(3, setting)
      bindString(4, tone)
      bindString(5, genreAffinity)
      bindString(6, era)
      bindString(7, maturity)
    }
  }

  // ── shared plumbing ────────────────────────────────────────────────────────────────────────

  private fun playlist(cursor: SqlCursor): Playlists = Playlists(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      playlistsAdapter.sourceTypeAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
  )

  /**
   * Maps CHANNEL_ROWS by position: the channels columns first, then isFavourite as the last value,
   * a Long 0 or 1. Index 12 becomes a Boolean that is true only for 1. Index 8 goes through the
   * content type adapter.
   */
  private fun <T : Any> channelRow(
    cursor: SqlCursor,
    mapper: (Long, Long, String, String, String?, String?, String?, String?, ChannelContentType, Long,
        String, String, Boolean, Long?, Long) -> T,
  ): T = mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      channelsAdapter.contentTypeAdapter.decode(cursor.getString(8)!!),
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!! == 1L,
      cursor.getLong(13),
      cursor.getLong(14)!!,
  )

  /**
   * Maps the nine epg_programmes columns in table order. title and both times are non-null, and
   * the mapper gets the values in the order of observeProgrammesWindow's mapper parameters.
   */
  private fun <T : Any> programme(
    cursor: SqlCursor,
    mapper: (Long, Long, String?, String?, String, String?, String?, Long, Long) -> T,
  ): T = mapper(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2), cursor.getString(3),
      cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getLong(7)!!,
      cursor.getLong(8)!!)

  /**
   * Maps the sixteen recording_jobs columns in RecordingJobMapper order. programmeId, outputUri
   * and errorMessage are the nullable ones.
   */
  private fun <T : Any> recordingJob(cursor: SqlCursor, mapper: RecordingJobMapper<T>): T = mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getString(14),
      cursor.getLong(15)!!,
  )

  /**
   * enabled is stored as an integer and becomes true only when it equals 1.
   */
  private fun <T : Any> recordingRule(cursor: SqlCursor, mapper: RecordingRuleMapper<T>): T = mapper(
      cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!,
      cursor.getString(4)!!, cursor.getLong(5)!! == 1L, cursor.getLong(6)!!)

  /**
   * Reads the nine columns RECORDING_SOURCE selects, in that order.
   */
  private fun <T : Any> recordingSource(cursor: SqlCursor, mapper: RecordingSourceMapper<T>): T = mapper(
      cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!,
      cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getString(7),
      cursor.getString(8))

  /**
   * The four match rules share this SQL and differ only in the join condition text. Because
   * already matched rows are skipped, the rule called first wins. Example: temporary row 10, equal
   * by stream URL to targets 3 and 5, pairs with 3, the smallest id, and no later rule can pair it
   * again.
   */
  private fun matchRefreshChannels(
    label: String,
    condition: String,
    targetPlaylistId: Long,
    temporaryPlaylistId: Long,
    contentType: ChannelContentType,
  ) {
    // A temporary row matches at most one target and a target is claimed at most once: rows
    // already matched by an earlier rule are skipped, and OR IGNORE drops a second claim.
    statement(label, """
        |INSERT OR IGNORE INTO channel_refresh_matches(temporaryChannelId, targetChannelId)
        |SELECT temporary.id, MIN(target.id)
        |FROM channels AS temporary
        |JOIN channels AS target ON target.playlistId = ?1 AND target.contentType = ?3 AND $condition
        |WHERE temporary.playlistId = ?2 AND temporary.contentType = ?3
        |  AND temporary.id NOT IN (SELECT temporaryChannelId FROM channel_refresh_matches)
        |  AND target.id NOT IN (SELECT targetChannelId FROM channel_refresh_matches)
        |GROUP BY temporary.id
        |ORDER BY temporary.id
        """.trimMargin(), 3, "channel_refresh_matches") {
      // ?1 is the target playlist, used only on the target side of the join.
      bindLong(0, targetPlaylistId)
      bindLong(1, temporaryPlaylistId)
      // ?3 is used twice, for the target and the temporary type, so both sides share one content
      // type.
      bindString(2, channelsAdapter.contentTypeAdapter.encode(contentType))
    }
  }

  /**
   * One INSERT shape serves both the live and the staging table. [table] is spliced into the SQL
   * and also names the listeners that get notified.
   */
  private fun insertProgramme(
    label: String,
    table: String,
    playlistId: Long,
    channelId: String?,
    channelName: String?,
    title: String,
    subtitle: String?,
    description: String?,
    startMillis: Long,
    stopMillis: Long,
  ) {
    statement(label, """
        |INSERT INTO $table(playlistId, channelId, channelName, title, subtitle, description,
        |    startMillis, stopMillis)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8, table) {
      bindLong(0, playlistId)
      bindString(1, channelId)
      bindString(2, channelName)
      bindString(3, title)
      bindString(4, subtitle)
      bindString(5, description)
      bindLong(6, startMillis)
      bindLong(7, stopMillis)
    }
  }

  /**
   * A query that re-reads [tables] listeners: asFlow() registers a listener per table and gets a
   * new emission whenever a statement below notifies one of them.
   */
  private fun <T : Any> select(
    label: String,
    sql: String,
    vararg tables: String,
    parameters: Int = 0,
    dynamic: Boolean = false,
    binders: (SqlPreparedStatement.() -> Unit)? = null,
    mapper: (SqlCursor) -> T,
  ): Query<T> = LabelledQuery(if (dynamic) null else label.hashCode(), label, sql, tables, parameters,
      binders, mapper)

  /** Runs one statement and notifies the listeners of [tables]. */
  private fun statement(
    label: String,
    sql: String,
    parameters: Int,
    vararg tables: String,
    dynamic: Boolean = false,
    binders: (SqlPreparedStatement.() -> Unit)? = null,
  ) {
    // The label hash serves both as the driver's statement key and as the notification identifier,
    // so each label must be unique to keep statements apart.
    val identifier = label.hashCode()
    // Dynamic SQL changes text with a collection size, so it passes null to the driver and no
    // prepared statement is cached for it. It still notifies with the hash.
    driver.execute(if (dynamic) null else identifier, sql, parameters, binders)
    // Statements given no table names, such as the index creates and drops, skip notification.
    // Inside a transaction, TransacterImpl records the tables once per identifier and notifies at
    // commit; outside one, listeners fire at once.
    if (tables.isNotEmpty()) notifyQueries(identifier) { emit -> tables.forEach(emit) }
  }

  /**
   * Captures everything needed to re-run the SQL. Each execute() binds the values captured at
   * creation, so a Query built for one id keeps using that id.
   */
  private inner class LabelledQuery<out T : Any>(
    private val identifier: Int?,
    private val label: String,
    private val sql: String,
    private val tables: Array<out String>,
    private val parameters: Int,
    private val binders: (SqlPreparedStatement.() -> Unit)?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on every table name the query reads, so a statement that notifies any
     * of them makes the query re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    /**
     * Passes the same tables as addListener, so the listener is removed from each one.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * identifier is null for dynamic queries, so the driver prepares their SQL without caching it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binders)

    override fun toString(): String = "DorbeZaDatabase.sq:$label"
  }

  /**
   * These fragments are spliced into SQL as text. Only fixed words and placeholder numbers go into
   * them; values from callers go through bind calls.
   */
  private companion object {
    /** Channel columns in table order, then isFavourite as 1 or 0. */
    const val CHANNEL_ROWS: String = """SELECT channels.*, (favourite_channels.channelId IS NOT NULL) AS isFavourite
FROM channels LEFT JOIN favourite_channels ON favourite_channels.channelId = channels.id"""

    /**
     * A programme belongs to the channel by XMLTV channel id (parameter [first], the tvg-id) or by
     * display name (the next two: the tvg-name, then the channel name); blanks match nothing.
     */
    fun programmeOfChannel(first: Int): String {
      // Example: first = 3 gives ?3 for the tvg-id, ?4 for the tvg-name and ?5 for the channel
      // name, bound at indexes 2, 3 and 4. Numbered placeholders let one bound value appear
      // several times in the SQL.
      val (id, tvgName, name) = listOf(first, first + 1, first + 2)
      return """(
  (?$id IS NOT NULL AND ?$id <> '' AND channelId = ?$id COLLATE NOCASE)
  OR (?$tvgName IS NOT NULL AND ?$tvgName <> '' AND channelName = ?$tvgName COLLATE NOCASE)
  OR (?$name <> '' AND channelName = ?$name COLLATE NOCASE)
)"""
    }

    /**
     * Has no WHERE, so each caller appends its own filter after it.
     */
    const val RECORDING_SOURCE: String =
        "SELECT id, playlistId, channelUid, name, streamUrl, logoUrl, groupTitle, tvgId, tvgName FROM channels"

    /** 0 for groups marked English ("EN|", "UK -", "english"...), 1 for the rest. */
    const val ENGLISH_GROUP_FIRST: String = """CASE WHEN LOWER(COALESCE(channels.groupTitle, '')) LIKE '%english%'
  OR UPPER(SUBSTR(COALESCE(channels.groupTitle, ''), 1, 3)) IN ('EN|', 'EN ', 'EN:', 'EN-', 'UK|', 'UK ', 'UK:', 'UK-', 'US|', 'US ', 'US:', 'US-', 'GB|', 'GB ')
  OR UPPER(COALESCE(channels.groupTitle, '')) LIKE '%|EN|%' THEN 0 ELSE 1 END"""

    /** Neither a movie nor a series path, so the URL does not fix the type. */
    const val NO_VOD_PATH: String =
        "LOWER(streamUrl) NOT LIKE '%/movie/%' AND LOWER(streamUrl) NOT LIKE '%/series/%'"

    /**
     * markers() matches these as substrings, so a short marker such as "18+" or "xxx" hits
     * anywhere in the group plus name.
     */
    val ADULT_MARKERS: List<String> = listOf("adult", "18+", "xxx", "porn", "erotic", "onlyfans")

    /**
     * Also substring matches: "sport" matches "sports" and "motorsport", and "formula" matches any
     * text containing it.
     */
    val SPORT_MARKERS: List<String> = listOf(
        "sport", "football", "soccer", "basketball", "baseball", "hockey", "tennis", "golf", "cricket",
        "rugby", "boxing", "ufc", "formula", "racing", "dazn", "espn", "bein", "premier league",
    )

    /** "[expression] LIKE '%m%' OR ..." for fixed marker words (no user text goes in here). */
    fun markers(expression: String, words: List<String>): String =
        words.joinToString(" OR ") { "$expression LIKE '%$it%'" }
  }
}

/** Columns of recording_jobs in table order. */
public typealias RecordingJobMapper<T> = (
  id: Long,
  playlistId: Long,
  channelUid: String,
  programmeId: Long?,
  title: String,
  channelName: String,
  scheduledStartMillis: Long,
  scheduledStopMillis: Long,
  startPaddingMillis: Long,
  endPaddingMillis: Long,
  status: String,
  targetType: String,
  outputUri: String?,
  bytesWritten: Long,
  errorMessage: String?,
  createdAt: Long,
) -> T

/** Columns of recording_rules in table order. */
public typealias RecordingRuleMapper<T> = (
  id: Long,
  playlistId: Long,
  channelUid: String,
  titleKey: String,
  displayTitle: String,
  enabled: Boolean,
  createdAt: Long,
) -> T

/** The channel columns a recording needs, then groupTitle, tvgId and tvgName. */
public typealias RecordingSourceMapper<T> = (
  id: Long,
  playlistId: Long,
  channelUid: String,
  name: String,
  streamUrl: String,
  logoUrl: String?,
  groupTitle: String?,
  tvgId: String?,
  tvgName: String?,
) -> T
