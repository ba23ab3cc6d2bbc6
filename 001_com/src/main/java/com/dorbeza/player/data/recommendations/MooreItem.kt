/*
 * Immutable value pairing a slug and label with a score that defaults to zero.
 */
package com.dorbeza.player.data.recommendations

data class MooreItem(val slug: String, val label: String, val score: Double = 0.0)
