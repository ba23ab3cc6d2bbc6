/*
 * Holds the same nullable group title and Long count pair as a separate type.
 */
package com.dorbeza.player.data.database

data class ObserveGroupCountsForContentType(
    val groupTitle: String?,
    val count: Long,
)
