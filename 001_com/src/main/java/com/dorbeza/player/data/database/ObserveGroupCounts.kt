/*
 * Pairs a nullable group title with its Long count.
 */
package com.dorbeza.player.data.database

data class ObserveGroupCounts(
    val groupTitle: String?,
    val count: Long,
)
