/*
 * Starts the desktop application with the shared root content and decides which key events count
 * as Back.
 */
package com.dorbeza.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.window.application

fun main() = application(content = ComposableSingletonsMain.appContent)

/**
 * Only the release of Escape qualifies, so a press triggers one back action.
 */
internal fun shouldDispatchDesktopBack(key: Key, eventType: KeyEventType): Boolean =
    eventType == KeyEventType.KeyUp && key == Key.Escape
