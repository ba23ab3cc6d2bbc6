/*
 * Holds a group title and how many items it contains.
 */
package com.dorbeza.player.data.repository

data class GroupCountRow(
    val groupTitle: String,
    val count: Int,
)
