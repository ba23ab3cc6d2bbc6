/*
 * Checks a PIN against a stored value by delegating to verifyParentalPin.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.entitlements.verifyParentalPin

internal suspend fun verifyParentalPinAsync(
  pin: String,
  stored: String,
): Boolean =
  verifyParentalPin(pin, stored)
