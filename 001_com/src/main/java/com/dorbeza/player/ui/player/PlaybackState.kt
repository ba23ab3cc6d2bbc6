/*
 * Coarse playback phases; the preview stall timeout targets an unexpected BUFFERING phase.
 */
package com.dorbeza.player.ui.player

enum class PlaybackState { IDLE, BUFFERING, READY, ENDED }
