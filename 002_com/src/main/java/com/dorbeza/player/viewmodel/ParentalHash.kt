/*
 * Returns the result of createParentalPin for the PIN, suspending as that call does.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.entitlements.createParentalPin

internal suspend fun parentalHash(pin: String): String =
  createParentalPin(pin)
