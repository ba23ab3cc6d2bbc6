/*
 * Holds a release version string with an optional numeric build code.
 */
package com.dorbeza.player.data.portal

data class WebsiteRelease(
    val version: String,
    val buildCode: Int?,
)
