/*
 * Immutable pairing of a dimension string with its Double affinity score.
 */
package com.dorbeza.player.data.database

data class Taste_profile(
    val dimension: String,
    val affinityScore: Double,
)
