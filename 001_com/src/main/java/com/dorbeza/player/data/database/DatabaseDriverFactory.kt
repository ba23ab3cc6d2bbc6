package com.dorbeza.player.data.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File

/**
 * Creates a SqlDriver for JVM (desktop) targets.
 * Stores the database at ~/.dorbeza/dorbeza.db
 * and applies WAL mode + synchronous=NORMAL.
 */
class DatabaseDriverFactory {

    fun createDriver(): SqlDriver {
        val dbFile = File(System.getProperty("user.home"), ".dorbeza/dorbeza.db")
        // Creates the .dorbeza folder before SQLite opens the file; an existing folder is left as
        // it is.
        dbFile.parentFile.mkdirs()

        val driver = JdbcSqliteDriver("jdbc:sqlite:${dbFile.absolutePath}")

        // A connection waits up to 5000 ms on a locked database before it reports busy.
        driver.execute(null, "PRAGMA busy_timeout = 5000", 0)
        // journal_mode answers with a result row, so it runs as a query; the returned mode is read
        // and then dropped.
        driver.executeQuery(null, "PRAGMA journal_mode = WAL", { cursor ->
            QueryResult.Value(cursor.getString(0))
        }, 0, null).value
        driver.execute(null, "PRAGMA synchronous = NORMAL", 0)

        // ── Migrations ────────────────────────────────────────────────────────
        val expectedVersion = DorbeZaDatabase.Schema.version
        val currentVersion = driver.executeQuery(null, "PRAGMA user_version", { cursor ->
            val v = cursor.getLong(0) ?: 0L
            QueryResult.Value(v)
        }, 0, null).value

        if (currentVersion == 0L) {
            // Fresh install OR database without a stored user_version.
            // Detect whether the channels table already exists.
            val tableExists = runCatching {
                // Any failure in this probe is caught and treated as no channels table, which
                // means a full schema create.
                driver.executeQuery(
                    null,
                    "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='channels'",
                    { cursor -> QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L) },
                    0, null
                ).value
            }.getOrDefault(false)

            if (!tableExists) {
                // Completely fresh install
                DorbeZaDatabase.Schema.create(driver)
            } else {
                // Existing database without a version: infer the version from
                // the tables and columns that are present, then migrate from there.
                val hasSourceOrder = runCatching {
                    driver.executeQuery(null, "SELECT count(*) FROM pragma_table_info('channels') WHERE name='sourceOrder'",
                        { cursor -> QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L) }, 0, null).value
                }.getOrDefault(false)
                val hasStableIdentity = runCatching {
                    driver.executeQuery(null, "SELECT count(*) FROM pragma_table_info('channels') WHERE name='channelUid'",
                        { cursor -> QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L) }, 0, null).value
                }.getOrDefault(false)
                val hasEpgStaging = runCatching {
                    driver.executeQuery(null, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='epg_programmes_staging'",
                        { cursor -> QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L) }, 0, null).value
                }.getOrDefault(false)
                val hasRecordingJobs = runCatching {
                    driver.executeQuery(null, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='recording_jobs'",
                        { cursor -> QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L) }, 0, null).value
                }.getOrDefault(false)
                // The newest detected feature decides the starting version.
                val startingVersion = when {
                    // Checks run newest first, and the first match wins. For example, a file with
                    // channelUid but no recording_jobs starts at 8 even if it also has
                    // sourceOrder.
                    hasRecordingJobs -> expectedVersion   // fully up-to-date
                    hasStableIdentity -> 8L
                    hasEpgStaging    -> 6L
                    hasSourceOrder   -> 3L
                    else             -> 1L
                }
                // When recording_jobs exists, the starting version equals the expected one, so no
                // migration runs.
                if (startingVersion < expectedVersion) {
                    DorbeZaDatabase.Schema.migrate(driver, startingVersion, expectedVersion)
                }
            }
            driver.execute(null, "PRAGMA user_version = $expectedVersion", 0)
        } else if (currentVersion < expectedVersion) {
            // A stored version equal to or above the expected one skips this branch, and the
            // driver is returned as it is.
            DorbeZaDatabase.Schema.migrate(driver, currentVersion, expectedVersion)
            driver.execute(null, "PRAGMA user_version = $expectedVersion", 0)
        }

        return driver
    }
}
