/*
 * Implements the app's SQLDelight database on top of a single SqlDriver. The implementation class
 * inherits transaction handling from TransacterImpl and exposes one queries object built with the
 * column adapters. Schema has two paths to version 10. A fresh file gets the whole current layout
 * from create(). An older file is upgraded in numbered steps by migrate() and migrateInternal().
 * The two KClass extensions at the end return that schema and build an instance, typed only as the
 * DorbeZaDatabase interface.
 */
package com.dorbeza.player.data.database.app

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.database.DorbeZaDatabaseQueries
import com.dorbeza.player.data.database.Channels
import com.dorbeza.player.data.database.Playlists
import kotlin.reflect.KClass

/**
 * Both adapters are only forwarded to the queries object; the class holds no other state beyond
 * what TransacterImpl keeps for the driver.
 */
internal class DorbeZaDatabaseImpl(
  driver: SqlDriver,
  channelsAdapter: Channels.Adapter,
  playlistsAdapter: Playlists.Adapter
) : TransacterImpl(driver), DorbeZaDatabase {
  /**
   * The queries constructor takes the playlists adapter before the channels adapter, the reverse
   * of this class's parameter order, so swapping arguments here would pass each adapter to the
   * wrong table.
   */
  override val dorbeZaDatabaseQueries: DorbeZaDatabaseQueries =
      DorbeZaDatabaseQueries(driver, playlistsAdapter, channelsAdapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Stays in step with migrateInternal, whose last block upgrades 9 to 10; raising this number
    // needs a matching new block there and the same change in create().
    override val version: Long
      get() = 10

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Runs no migration steps, so every table, default and index here must match what the
      // step-by-step upgrade from older versions leaves behind.
      driver.execute(null, """
          |CREATE TABLE playlists (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    source TEXT NOT NULL,
          |    sourceType TEXT NOT NULL,
          |    epgUrl TEXT,
          |    pin TEXT,
          |    expiresAt INTEGER,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The ON DELETE CASCADE only removes a playlist's channels when the connection has SQLite
      // foreign key enforcement turned on.
      driver.execute(null, """
          |CREATE TABLE channels (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    playlistId INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    streamUrl TEXT NOT NULL,
          |    logoUrl TEXT,
          |    groupTitle TEXT,
          |    tvgId TEXT,
          |    tvgName TEXT,
          |    contentType TEXT NOT NULL,
          |    sourceOrder INTEGER NOT NULL DEFAULT 0,
          |    -- Keep stable-identity fields after the pre-1.5.8 columns. Migration 6 adds
          |    -- them with ALTER TABLE, so this order makes SELECT * identical for fresh
          |    -- and upgraded databases without rewriting large channel tables.
          |    channelUid TEXT NOT NULL,
          |    identityKey TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    missingSince INTEGER,
          |    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The UNIQUE constraint on targetChannelId lets each target channel be matched by at most
      // one temporary row, and the primary key allows one match per temporary id.
      driver.execute(null, """
          |CREATE TABLE channel_refresh_matches (
          |    temporaryChannelId INTEGER PRIMARY KEY,
          |    targetChannelId INTEGER NOT NULL UNIQUE
          |)
          """.trimMargin(), 0)
      // Keyed by channelId alone with no foreign key, so deleting a channel does not delete its
      // favourite row.
      driver.execute(null, """
          |CREATE TABLE favourite_channels (
          |    channelId INTEGER PRIMARY KEY,
          |    addedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds its own copies of name, URL, logo and group, with a nullable channelId and no
      // foreign key, so rows do not depend on a channels row existing.
      driver.execute(null, """
          |CREATE TABLE recent_streams (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    channelId INTEGER,
          |    channelName TEXT NOT NULL,
          |    streamUrl TEXT NOT NULL,
          |    logoUrl TEXT,
          |    groupTitle TEXT,
          |    playedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // channelId and channelName here are TEXT and are not foreign keys to channels; only
      // playlistId is tied to playlists, with cascade.
      driver.execute(null, """
          |CREATE TABLE epg_programmes (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    playlistId INTEGER NOT NULL,
          |    channelId TEXT,
          |    channelName TEXT,
          |    title TEXT NOT NULL,
          |    subtitle TEXT,
          |    description TEXT,
          |    startMillis INTEGER NOT NULL,
          |    stopMillis INTEGER NOT NULL,
          |    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Same columns as epg_programmes but with no foreign key.
      driver.execute(null, """
          |CREATE TABLE epg_programmes_staging (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    playlistId INTEGER NOT NULL,
          |    channelId TEXT,
          |    channelName TEXT,
          |    title TEXT NOT NULL,
          |    subtitle TEXT,
          |    description TEXT,
          |    startMillis INTEGER NOT NULL,
          |    stopMillis INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Rows point at channels by channelUid rather than by numeric id; the default paddings are
      // 60000 ms (one minute) before start and 180000 ms (three minutes) after stop.
      driver.execute(null, """
          |CREATE TABLE recording_jobs (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    playlistId INTEGER NOT NULL,
          |    channelUid TEXT NOT NULL,
          |    programmeId INTEGER,
          |    title TEXT NOT NULL,
          |    channelName TEXT NOT NULL,
          |    scheduledStartMillis INTEGER NOT NULL,
          |    scheduledStopMillis INTEGER NOT NULL,
          |    startPaddingMillis INTEGER NOT NULL DEFAULT 60000,
          |    endPaddingMillis INTEGER NOT NULL DEFAULT 180000,
          |    status TEXT NOT NULL,
          |    targetType TEXT NOT NULL DEFAULT 'LOCAL',
          |    outputUri TEXT,
          |    bytesWritten INTEGER NOT NULL DEFAULT 0,
          |    errorMessage TEXT,
          |    createdAt INTEGER NOT NULL,
          |    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // CHECK (id = 1) limits the table to a single row, which is seeded by the INSERT near the
      // end of create().
      driver.execute(null, """
          |CREATE TABLE recording_settings (
          |    id INTEGER PRIMARY KEY CHECK (id = 1),
          |    targetType TEXT NOT NULL DEFAULT 'LOCAL',
          |    outputUri TEXT,
          |    nasBaseUrl TEXT,
          |    maximumConcurrentRecordings INTEGER NOT NULL DEFAULT 2,
          |    defaultStartPaddingMillis INTEGER NOT NULL DEFAULT 60000,
          |    defaultEndPaddingMillis INTEGER NOT NULL DEFAULT 180000
          |)
          """.trimMargin(), 0)
      // Uniqueness of (playlistId, channelUid, titleKey) is enforced by the index created below.
      driver.execute(null, """
          |CREATE TABLE recording_rules (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    playlistId INTEGER NOT NULL,
          |    channelUid TEXT NOT NULL,
          |    titleKey TEXT NOT NULL,
          |    displayTitle TEXT NOT NULL,
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    createdAt INTEGER NOT NULL,
          |    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE taste_profile (
          |    dimension TEXT PRIMARY KEY,
          |    affinityScore REAL NOT NULL DEFAULT 0.0
          |)
          """.trimMargin(), 0)
      // One row per titleKey; every descriptive column is nullable.
      driver.execute(null, """
          |CREATE TABLE movie_genome_cache (
          |    titleKey TEXT PRIMARY KEY,
          |    archetype TEXT,
          |    emotion TEXT,
          |    setting TEXT,
          |    tone TEXT,
          |    genreAffinity TEXT,
          |    era TEXT,
          |    maturity TEXT
          |)
          """.trimMargin(), 0)
      // Enforces one channelUid per playlist; upgraded rows meet this only because migration step
      // 6 fills distinct legacy uids before it builds the same index.
      driver.execute(null,
          "CREATE UNIQUE INDEX index_channels_playlist_uid ON channels(playlistId, channelUid)", 0)
      driver.execute(null,
          "CREATE INDEX index_channels_playlist_identity ON channels(playlistId, contentType, identityKey)",
          0)
      driver.execute(null,
          "CREATE INDEX index_channels_playlist_stream ON channels(playlistId, contentType, streamUrl)",
          0)
      // SQLite uses a NOCASE index only for comparisons on tvgId that also use NOCASE collation;
      // the same holds for the name and group index below.
      driver.execute(null,
          "CREATE INDEX index_channels_playlist_tvg ON channels(playlistId, contentType, tvgId COLLATE NOCASE)",
          0)
      driver.execute(null, """
          |CREATE INDEX index_channels_playlist_name_group
          |ON channels(playlistId, contentType, name COLLATE NOCASE, groupTitle COLLATE NOCASE)
          """.trimMargin(), 0)
      // The only channel index led by active, serving lookups that filter by playlist and active
      // flag and then order by sourceOrder.
      driver.execute(null,
          "CREATE INDEX index_channels_playlist_active_content_order ON channels(playlistId, active, contentType, sourceOrder)",
          0)
      driver.execute(null,
          "CREATE INDEX index_epg_playlistId ON epg_programmes(playlistId)", 0)
      driver.execute(null,
          "CREATE INDEX index_epg_channelId ON epg_programmes(channelId)", 0)
      driver.execute(null,
          "CREATE INDEX index_epg_channelName ON epg_programmes(channelName)", 0)
      driver.execute(null,
          "CREATE INDEX index_epg_startMillis ON epg_programmes(startMillis)", 0)
      driver.execute(null,
          "CREATE INDEX index_epg_stopMillis ON epg_programmes(stopMillis)", 0)
      // Composite per-playlist lookups by channel id or name with an end-time bound; the
      // single-column EPG indexes above stay alongside them.
      driver.execute(null,
          "CREATE INDEX index_epg_playlist_channel_id_stop ON epg_programmes(playlistId, channelId, stopMillis)",
          0)
      driver.execute(null,
          "CREATE INDEX index_epg_playlist_channel_name_stop ON epg_programmes(playlistId, channelName, stopMillis)",
          0)
      driver.execute(null,
          "CREATE INDEX index_epg_staging_playlist ON epg_programmes_staging(playlistId)", 0)
      driver.execute(null,
          "CREATE INDEX index_recording_jobs_status_start ON recording_jobs(status, scheduledStartMillis)",
          0)
      driver.execute(null,
          "CREATE INDEX index_recording_jobs_channel_time ON recording_jobs(channelUid, scheduledStartMillis, scheduledStopMillis)",
          0)
      driver.execute(null,
          "CREATE UNIQUE INDEX index_recording_rules_identity ON recording_rules(playlistId, channelUid, titleKey)",
          0)
      // INSERT OR IGNORE seeds the single settings row and does nothing if row 1 already exists;
      // its other columns take the table defaults.
      driver.execute(null, "INSERT OR IGNORE INTO recording_settings(id) VALUES (1)", 0)
      return QueryResult.Unit
    }

    // Each callback's block runs once the schema has reached afterVersion + 1. Example: oldVersion
    // 3, newVersion 10, one callback at 6. This runs steps 3 to 7, then the callback, then steps 7
    // to 10.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<Unit> {
      var db = oldVersion
      // The filter keeps callbacks whose afterVersion is in [oldVersion, newVersion - 1]; sorting
      // makes them run in ascending version order whatever order they were passed in.
      callbacks.filter { it.afterVersion in db until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, db, callback.afterVersion + 1)
        // Runs after migrateInternal has moved the schema up to afterVersion + 1, so the block
        // sees that version's tables and columns.
        callback.block(driver)
        db = callback.afterVersion + 1
      }
      // Covers the steps after the last callback, or the whole range when no callback matched.
      if (db < newVersion) migrateInternal(driver, db, newVersion)
      return QueryResult.Unit
    }

    // Each block has the form db <= k && newVersion > k and performs the upgrade from version k to
    // k + 1. db is never advanced, so one call runs every block in range in ascending order.
    // Example: oldVersion 5, newVersion 8 runs the blocks for 5, 6 and 7.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long
    ): QueryResult.Value<Unit> {
      var db = oldVersion
      // The new column starts at 0 on existing rows. The UPDATE then copies each row's id into it,
      // so old channels keep their insertion order. The index created here is dropped again in the
      // 7-to-8 step.
      if (db <= 2 && newVersion > 2) {
        driver.execute(null,
            "ALTER TABLE channels ADD COLUMN sourceOrder INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null,
            "CREATE INDEX IF NOT EXISTS index_channels_playlist_content_order ON channels(playlistId, contentType, sourceOrder)",
            0)
        driver.execute(null,
            "UPDATE channels SET sourceOrder = id WHERE sourceOrder = 0", 0)
      }
      // Moves MOVIE and SERIES rows back to LIVE when the lowered stream URL contains /live/. For
      // example, a URL with /LIVE/ in its path matches after LOWER.
      if (db <= 3 && newVersion > 3) {
        driver.execute(null, """
            |UPDATE channels
            |SET contentType = 'LIVE'
            |WHERE contentType IN ('MOVIE', 'SERIES')
            |  AND LOWER(streamUrl) LIKE '%/live/%'
            """.trimMargin(), 0)
      }
      if (db <= 4 && newVersion > 4) {
        driver.execute(null, "UPDATE playlists SET name = name WHERE 0", 0)
      }
      // IF NOT EXISTS lets this step complete when these indexes or the staging table are already
      // present.
      if (db <= 5 && newVersion > 5) {
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_epg_playlist_channel_id_stop
            |ON epg_programmes(playlistId, channelId, stopMillis)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_epg_playlist_channel_name_stop
            |ON epg_programmes(playlistId, channelName, stopMillis)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS epg_programmes_staging (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    playlistId INTEGER NOT NULL,
            |    channelId TEXT,
            |    channelName TEXT,
            |    title TEXT NOT NULL,
            |    subtitle TEXT,
            |    description TEXT,
            |    startMillis INTEGER NOT NULL,
            |    stopMillis INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_epg_staging_playlist
            |ON epg_programmes_staging(playlistId)
            """.trimMargin(), 0)
      }
      // SQLite's ADD COLUMN needs a non-null default for a NOT NULL column, so channelUid and
      // identityKey start as '' and are filled or matched later.
      if (db <= 6 && newVersion > 6) {
        driver.execute(null,
            "ALTER TABLE channels ADD COLUMN channelUid TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE channels ADD COLUMN identityKey TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null,
            "ALTER TABLE channels ADD COLUMN active INTEGER NOT NULL DEFAULT 1", 0)
        driver.execute(null,
            "ALTER TABLE channels ADD COLUMN missingSince INTEGER", 0)
        // Gives every existing row a uid unique within its playlist; playlist 3, row 42 becomes
        // 'legacy:3:42'. This must run before the unique index below, because many rows sharing ''
        // in one playlist would make that index fail to build.
        driver.execute(null, """
            |UPDATE channels
            |SET channelUid = 'legacy:' || playlistId || ':' || id
            |WHERE channelUid = ''
            """.trimMargin(), 0)
        // These indexes repeat the ones in create() so fresh and upgraded databases end up with
        // the same set.
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS index_channels_playlist_uid
            |ON channels(playlistId, channelUid)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_channels_playlist_identity
            |ON channels(playlistId, contentType, identityKey)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_channels_playlist_stream
            |ON channels(playlistId, contentType, streamUrl)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_channels_playlist_tvg
            |ON channels(playlistId, contentType, tvgId COLLATE NOCASE)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_channels_playlist_name_group
            |ON channels(playlistId, contentType, name COLLATE NOCASE, groupTitle COLLATE NOCASE)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS index_channels_playlist_active_content_order
            |ON channels(playlistId, active, contentType, sourceOrder)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS channel_refresh_matches (
            |    temporaryChannelId INTEGER PRIMARY KEY,
            |    targetChannelId INTEGER NOT NULL UNIQUE
            |)
            """.trimMargin(), 0)
      }
      // Removes older channel indexes; IF EXISTS keeps the step from failing when a given index is
      // not there.
      if (db <= 7 && newVersion > 7) {
        driver.execute(null, "DROP INDEX IF EXISTS index_channels_playlistId", 0)
        driver.execute(null, "DROP INDEX IF EXISTS index_channels_name", 0)
        driver.execute(null, "DROP INDEX IF EXISTS index_channels_groupTitle", 0)
        driver.execute(null, "DROP INDEX IF EXISTS index_channels_playlist_content_order", 0)
      }
      // Table and index definitions here repeat create() exactly; editing one place without the
      // other would make fresh and upgraded databases differ.
      if (db <= 8 && newVersion > 8) {
        driver.execute(null, """
            |CREATE TABLE recording_jobs (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    playlistId INTEGER NOT NULL,
            |    channelUid TEXT NOT NULL,
            |    programmeId INTEGER,
            |    title TEXT NOT NULL,
            |    channelName TEXT NOT NULL,
            |    scheduledStartMillis INTEGER NOT NULL,
            |    scheduledStopMillis INTEGER NOT NULL,
            |    startPaddingMillis INTEGER NOT NULL DEFAULT 60000,
            |    endPaddingMillis INTEGER NOT NULL DEFAULT 180000,
            |    status TEXT NOT NULL,
            |    targetType TEXT NOT NULL DEFAULT 'LOCAL',
            |    outputUri TEXT,
            |    bytesWritten INTEGER NOT NULL DEFAULT 0,
            |    errorMessage TEXT,
            |    createdAt INTEGER NOT NULL,
            |    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX index_recording_jobs_status_start ON recording_jobs(status, scheduledStartMillis)",
            0)
        driver.execute(null,
            "CREATE INDEX index_recording_jobs_channel_time ON recording_jobs(channelUid, scheduledStartMillis, scheduledStopMillis)",
            0)
        driver.execute(null, """
            |CREATE TABLE recording_settings (
            |    id INTEGER PRIMARY KEY CHECK (id = 1),
            |    targetType TEXT NOT NULL DEFAULT 'LOCAL',
            |    outputUri TEXT,
            |    nasBaseUrl TEXT,
            |    maximumConcurrentRecordings INTEGER NOT NULL DEFAULT 2,
            |    defaultStartPaddingMillis INTEGER NOT NULL DEFAULT 60000,
            |    defaultEndPaddingMillis INTEGER NOT NULL DEFAULT 180000
            |)
            """.trimMargin(), 0)
        // Seeds the single settings row, as create() does, so code reading row 1 finds it on
        // upgraded databases too.
        driver.execute(null, "INSERT OR IGNORE INTO recording_settings(id) VALUES (1)", 0)
        driver.execute(null, """
            |CREATE TABLE recording_rules (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    playlistId INTEGER NOT NULL,
            |    channelUid TEXT NOT NULL,
            |    titleKey TEXT NOT NULL,
            |    displayTitle TEXT NOT NULL,
            |    enabled INTEGER NOT NULL DEFAULT 1,
            |    createdAt INTEGER NOT NULL,
            |    FOREIGN KEY (playlistId) REFERENCES playlists(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE UNIQUE INDEX index_recording_rules_identity ON recording_rules(playlistId, channelUid, titleKey)",
            0)
      }
      // Changes a stored limit of 1 to the new default of 2 and leaves every other value
      // unchanged.
      if (db <= 9 && newVersion > 9) {
        driver.execute(null, """
            |UPDATE recording_settings
            |SET maximumConcurrentRecordings = 2
            |WHERE maximumConcurrentRecordings = 1
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }
  }
}

/**
 * Lets callers reach the schema as DorbeZaDatabase::class.schema, for example to pass it to a
 * driver that creates or migrates the file.
 */
internal val KClass<DorbeZaDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = DorbeZaDatabaseImpl.Schema

/**
 * Builds the implementation but returns only the interface, so callers cannot reach Schema or
 * TransacterImpl members through this instance's type.
 */
internal fun KClass<DorbeZaDatabase>.newInstance(
    driver: SqlDriver,
    channelsAdapter: Channels.Adapter,
    playlistsAdapter: Playlists.Adapter,
): DorbeZaDatabase = DorbeZaDatabaseImpl(
    driver = driver,
    channelsAdapter = channelsAdapter,
    playlistsAdapter = playlistsAdapter,
)
