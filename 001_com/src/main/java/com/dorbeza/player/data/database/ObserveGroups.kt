/*
 * Wraps a single nullable string held in a property named COALESCE.
 */
package com.dorbeza.player.data.database

data class ObserveGroups(
    val COALESCE: String?,
)
