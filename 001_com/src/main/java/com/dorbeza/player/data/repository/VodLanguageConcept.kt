/*
 * Holds one language concept's country, tag and set of aliases.
 */
package com.dorbeza.player.data.repository

internal data class VodLanguageConcept(
    val country: String,
    val tag: String,
    val aliases: Set<String>,
)
