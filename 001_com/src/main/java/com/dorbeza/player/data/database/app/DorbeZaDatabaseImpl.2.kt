package com.dorbeza.player.data.database.app

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.database.Channels
import com.dorbeza.player.data.database.Playlists
import kotlin.reflect.KClass

/**
 * Exposes the generated schema through the database type, so callers can create tables without
 * naming the generated implementation class.
 */
internal val KClass<DorbeZaDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = DorbeZaDatabaseImpl.Schema

/**
 * Both adapters are required because the implementation needs them to map column types.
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
