/*
 * Creates a NAS folder away from the main thread, then updates the Compose state that drives the
 * folder browser. It builds a share config from the form fields and runs createNasFolder on the IO
 * dispatcher. On success it clears the name field and opens the new folder through
 * browseNasFolder. On failure it shows an error and clears the busy flag. On success this function
 * leaves nasBusy untouched.
 */
package com.dorbeza.player.ui.recording

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.recording.NasFolderEntry
import com.dorbeza.player.data.recording.NasProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createNasFolderLaunch(
    currentNasFolder: MutableState<String>,
    nasProtocol: MutableState<NasProtocol>,
    nasHost: MutableState<String>,
    nasPort: MutableState<String>,
    nasShare: MutableState<String>,
    nasUsername: MutableState<String>,
    nasPassword: MutableState<String>,
    nasDomain: MutableState<String>,
    nasUid: MutableState<String>,
    nasGid: MutableState<String>,
    newNasFolder: MutableState<String>,
    scope: CoroutineScope,
    nasBusy: MutableState<Boolean>,
    nasMessage: MutableState<String>,
    nasFolders: MutableState<List<NasFolderEntry>>,
    nasConnected: MutableState<Boolean>,
) {
    // The config is captured once, so the create uses the form values as they stand when this call
    // starts.
    val nasConfig = currentNasConfig(currentNasFolder, nasProtocol, nasHost, nasPort, nasShare, nasUsername, nasPassword, nasDomain, nasUid, nasGid)
    runCatching {
        // Wrapping the IO call in runCatching sends any thrown exception to onFailure instead of
        // letting it propagate.
        withContext(Dispatchers.IO) {
            createNasFolder(
                config = nasConfig,
                currentNasFolder = currentNasFolder,
                newNasFolder = newNasFolder,
            )
        }
    }.onSuccess {
        // The trimmed name is read before the field is cleared: with current folder "photos" and
        // name " clips ", the next path is "photos/clips", and a blank root folder drops out of
        // the join.
        val createdName = newNasFolder.value.trim()
        newNasFolder.value = ""
        // Open the folder that was just created
        val nextFolder = listOf(currentNasFolder.value, createdName)
            .filter { it.isNotBlank() }
            .joinToString("/")
        browseNasFolder(
            scope = scope,
            nasBusy = nasBusy,
            nasMessage = nasMessage,
            currentNasFolder = currentNasFolder,
            nasProtocol = nasProtocol,
            nasHost = nasHost,
            nasPort = nasPort,
            nasShare = nasShare,
            nasUsername = nasUsername,
            nasPassword = nasPassword,
            nasDomain = nasDomain,
            nasUid = nasUid,
            nasGid = nasGid,
            nasFolders = nasFolders,
            nasConnected = nasConnected,
            relativePath = nextFolder,
        )
    }.onFailure { error ->
        nasMessage.value = error.nasFailureMessage("Could not create the folder")
        nasBusy.value = false
    }
}
