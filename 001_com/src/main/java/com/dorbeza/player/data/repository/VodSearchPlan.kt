/*
 * Pairs search terms with a database needle, a country alias and a language tag.
 */
package com.dorbeza.player.data.repository

internal data class VodSearchPlan(
    val terms: List<VodSearchTerm>,
    val databaseNeedle: String,
    val databaseCountryAlias: String,
    val databaseLanguageTag: String,
)
