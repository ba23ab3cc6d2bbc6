/*
 * Lists the six screens of the local media section.
 */
package com.dorbeza.player.ui.localmedia

internal enum class LocalScreen {
    HOME,
    BROWSER,
    PHOTO,
    SLIDESHOW,
    VIDEO,
    SETTINGS
}
