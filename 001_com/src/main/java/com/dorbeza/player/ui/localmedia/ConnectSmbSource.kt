/*
 * Tests a saved SMB source by storing the entered password as its credentials, connecting with a
 * 30-second limit, then disconnecting. On success it passes the source and password to onSave. If
 * connecting or saving fails, it removes the stored credentials, sets errorState from
 * friendlyError and clears testingState; testingState is reset only on those failure paths.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.localmedia.LocalMediaCredentials
import com.dorbeza.player.data.localmedia.SavedMediaSource
import com.dorbeza.player.data.localmedia.createMediaSource
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun connectSmbSource(
    source: SavedMediaSource,
    passwordState: MutableState<String>,
    onSave: (SavedMediaSource, String) -> Unit,
    errorState: MutableState<String>,
    testingState: MutableState<Boolean>,
) {
    val provider = createMediaSource(source)
    println("DorbeZa SMB connect requested")
    val result = runCatching {
        // Credentials go in under the source id before connect runs, and each failure branch below
        // removes them again.
        LocalMediaCredentials.put(source.id, passwordState.value)
        // On timeout withTimeoutOrNull returns null, which becomes a failed Result, so getOrThrow
        // sends it to onFailure like any other connect error.
        val attempt = withTimeoutOrNull(30_000) { provider.connect() }
            ?: Result.failure(Exception("SMB connection timed out"))
        attempt.getOrThrow()
    }
    // Disconnect errors are swallowed so they cannot replace the connect outcome held in result.
    runCatching { provider.disconnect() }
    result.fold(
        onSuccess = {
            println("DorbeZa SMB connection succeeded")
            runCatching { onSave(source, passwordState.value) }
                .onFailure { throwable ->
                    println("DorbeZa SMB save failed: ${throwable::class.simpleName}")
                    LocalMediaCredentials.remove(source.id)
                    errorState.value = friendlyError(throwable)
                    testingState.value = false
                }
        },
        onFailure = { throwable ->
            println("DorbeZa SMB connection failed: ${throwable::class.simpleName}")
            LocalMediaCredentials.remove(source.id)
            errorState.value = friendlyError(throwable)
            testingState.value = false
        },
    )
}
