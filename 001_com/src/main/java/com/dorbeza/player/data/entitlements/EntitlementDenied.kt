/*
 * Illegal-state exception with a fixed message pointing users to activation.
 */
package com.dorbeza.player.data.entitlements

internal class EntitlementDenied : IllegalStateException("Unlock DVR with DorbeZa Pro at https://player-portal.example/activate/")
