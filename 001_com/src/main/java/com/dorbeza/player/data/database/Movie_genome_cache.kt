package com.dorbeza.player.data.database

/**
 * Every genome dimension may be null; titleKey is the primary key.
 */
data class Movie_genome_cache(
    val titleKey: String,
    val archetype: String?,
    val emotion: String?,
    val setting: String?,
    val tone: String?,
    val genreAffinity: String?,
    val era: String?,
    val maturity: String?,
)
