/*
 * Only macAddress must be implemented; the others default to null or doing nothing.
 */
package com.dorbeza.player.util

interface DeviceIdentity {
    fun identityKey(): String? = null
    fun adoptMacAddress(macAddress: String) = Unit
    fun macAddress(): String
}
