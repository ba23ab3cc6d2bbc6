/*
 * Suspending check over an attempt count and a force flag; it returns false for any input.
 */
package com.dorbeza.player.data.recording

internal class RecordingFlagCheck {

    suspend fun invoke(attempt: Int, force: Boolean): Boolean = false

}
