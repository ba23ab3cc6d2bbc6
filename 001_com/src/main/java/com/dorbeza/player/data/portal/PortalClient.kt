/*
 * Returns the message unless it is null, or an update is available and it equals the update
 * message.
 */
package com.dorbeza.player.data.portal

fun customerHeartbeatMessage(
    message: String?,
    updateAvailable: Boolean,
    updateMessage: String?,
): String? =
    if (message == null || (updateAvailable && message == updateMessage)) null else message
