package com.dorbeza.player.data.localmedia

/**
 * Lists the ways a photo can be fitted to the screen.
 */
enum class PhotoFitMode { FIT, BLUR_FILL, CROP }
