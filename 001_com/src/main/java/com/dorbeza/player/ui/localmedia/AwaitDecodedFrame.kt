package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import com.dorbeza.player.data.localmedia.ImageData

/** Suspends frame by frame until this state holds the very same [loaded] instance. */
suspend fun MutableState<ImageData?>.awaitDecodedFrame(loaded: ImageData): Boolean {
    // This is an identity check, so an equal but distinct instance keeps it waiting.
    while (value !== loaded) withFrameNanos { }
    return true
}
