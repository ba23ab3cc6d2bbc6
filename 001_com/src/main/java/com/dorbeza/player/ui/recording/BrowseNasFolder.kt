package com.dorbeza.player.ui.recording

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.recording.NasFolderEntry
import com.dorbeza.player.data.recording.NasProtocol
import com.dorbeza.player.data.recording.NasShareConfig
import com.dorbeza.player.data.recording.NasShareStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The NAS destination as the fields describe it, pointing at the folder being browsed. */
internal fun currentNasConfig(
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
): NasShareConfig = NasShareConfig(
    protocol = nasProtocol.value,
    host = nasHost.value.trim(),
    port = nasPort.value.trim().toIntOrNull(),
    share = nasShare.value.trim(),
    folder = currentNasFolder.value,
    username = nasUsername.value.trim(),
    password = nasPassword.value,
    domain = nasDomain.value.trim(),
    uid = nasUid.value.trim().toIntOrNull() ?: 1000,
    gid = nasGid.value.trim().toIntOrNull() ?: 1000,
)

/** "[action]: " and the failure's own words, for the NAS status line. */
internal fun Throwable.nasFailureMessage(action: String): String =
    "$action: ${message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName}"

/**
 * Lists the folders under [relativePath] of the share on [scope]; on success that folder becomes
 * the one browsed and the share counts as connected. [nasBusy] is cleared when the listing ends.
 */
internal fun browseNasFolder(
    scope: CoroutineScope,
    nasBusy: MutableState<Boolean>,
    nasMessage: MutableState<String>,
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
    nasFolders: MutableState<List<NasFolderEntry>>,
    nasConnected: MutableState<Boolean>,
    relativePath: String,
) {
    val config = currentNasConfig(currentNasFolder, nasProtocol, nasHost, nasPort, nasShare, nasUsername, nasPassword, nasDomain, nasUid, nasGid)
    nasBusy.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { NasShareStorage(config).listFolders(relativePath) } }
            .onSuccess {
                nasFolders.value = it
                currentNasFolder.value = relativePath
                nasConnected.value = true
                nasMessage.value = ""
            }
            .onFailure { nasMessage.value = it.nasFailureMessage("Could not open the folder") }
        nasBusy.value = false
    }
}
