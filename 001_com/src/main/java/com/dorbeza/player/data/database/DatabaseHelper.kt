/*
 * Builds the DorbeZaDatabase on a given driver. It first makes sure two extra tables exist, then
 * adds enum column adapters for the channel content type and playlist source type.
 */
package com.dorbeza.player.data.database

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistSourceType

fun createDatabase(driver: SqlDriver): DorbeZaDatabase {
    // Runs before the database object is built. Because of IF NOT EXISTS, a repeat call leaves
    // existing tables and their rows untouched.
    ensureAuxiliaryTables(driver)

    // EnumColumnAdapter stores each enum as its name in a text column and maps it back by name
    // when read.
    val channelsAdapter = Channels.Adapter(
        EnumColumnAdapter<ChannelContentType>()
    )
    val playlistsAdapter = Playlists.Adapter(
        EnumColumnAdapter<PlaylistSourceType>()
    )
    return DorbeZaDatabase(driver, channelsAdapter, playlistsAdapter)
}

/**
 * Creates the auxiliary tables using IF NOT EXISTS.
 */
private fun ensureAuxiliaryTables(driver: SqlDriver) {
    // Stores the user's accumulated taste profile dimensions
    driver.execute(null, """
        CREATE TABLE IF NOT EXISTS taste_profile (
            dimension TEXT PRIMARY KEY,
            affinityScore REAL NOT NULL DEFAULT 0.0
        )
    """.trimIndent(), 0)

    // Movie "Genome" cache — classification of known titles
    driver.execute(null, """
        CREATE TABLE IF NOT EXISTS movie_genome_cache (
            titleKey TEXT PRIMARY KEY,
            archetype TEXT,
            emotion TEXT,
            setting TEXT,
            tone TEXT,
            genreAffinity TEXT,
            era TEXT,
            maturity TEXT
        )
    """.trimIndent(), 0)
}
