/*
 * Declares the database as a Transacter that exposes the generated queries. Its companion gives
 * the schema and a factory that builds the instance from a driver and the row adapters.
 */
package com.dorbeza.player.data.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dorbeza.player.data.database.app.newInstance
import com.dorbeza.player.data.database.app.schema

/**
 * As a Transacter it can run several dorbeZaDatabaseQueries calls inside one transaction.
 */
public interface DorbeZaDatabase : Transacter {
  public val dorbeZaDatabaseQueries: DorbeZaDatabaseQueries

  public companion object {
    /**
     * The schema's results are QueryResult.Value, so creating or migrating tables with it runs
     * synchronously on the driver.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DorbeZaDatabase::class.schema

    /**
     * Delegates to newInstance with the driver and both adapters; the channels adapter supplies
     * the contentType conversion.
     */
    public operator fun invoke(
      driver: SqlDriver,
      channelsAdapter: Channels.Adapter,
      playlistsAdapter: Playlists.Adapter,
    ): DorbeZaDatabase = DorbeZaDatabase::class.newInstance(driver, channelsAdapter, playlistsAdapter)
  }
}
