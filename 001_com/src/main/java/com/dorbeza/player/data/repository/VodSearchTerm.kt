/*
 * A search term's text with an optional language concept, null by default.
 */
package com.dorbeza.player.data.repository

internal data class VodSearchTerm(
    val text: String,
    val language: VodLanguageConcept? = null,
)
