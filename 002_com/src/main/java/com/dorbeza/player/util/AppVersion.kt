/*
 * Holds the app's version name and code, plus a user-agent built from the name.
 */
package com.dorbeza.player.util

object AppVersion {
    const val name: String = "1.9.6"
    const val code: Int = 230
    const val userAgent: String = "DorbeZa/$name"
}
