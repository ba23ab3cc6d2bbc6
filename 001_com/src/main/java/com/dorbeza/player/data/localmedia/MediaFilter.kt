package com.dorbeza.player.data.localmedia

/**
 * Lists the choices for narrowing a media listing by kind.
 */
enum class MediaFilter { ALL, PHOTOS, VIDEOS }
