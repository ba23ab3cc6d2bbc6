/*
 * Returns the AppSettings held by ServiceLocator, which throws if not yet assigned.
 */
package com.dorbeza.player.util

fun createAppSettings(): AppSettings = ServiceLocator.appSettings
