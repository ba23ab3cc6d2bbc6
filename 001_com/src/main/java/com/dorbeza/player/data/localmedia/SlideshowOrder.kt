/*
 * Ways arrange can order items; SEQUENTIAL keeps the input order.
 */
package com.dorbeza.player.data.localmedia

enum class SlideshowOrder { SEQUENTIAL, SHUFFLE, NEWEST_FIRST, OLDEST_FIRST }
