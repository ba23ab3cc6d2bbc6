/*
 * Holds seven text attributes that together describe one movie's character.
 */
package com.dorbeza.player.data.repository

data class MovieGenome(
    val archetype: String,
    val emotion: String,
    val setting: String,
    val tone: String,
    val genreAffinity: String,
    val era: String,
    val maturity: String,
)
