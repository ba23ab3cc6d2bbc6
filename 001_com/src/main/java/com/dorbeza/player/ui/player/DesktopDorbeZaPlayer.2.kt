package com.dorbeza.player.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.sun.jna.NativeLibrary
import java.io.File
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil

@Composable
actual fun rememberDorbeZaPlayer(hardwareDecoding: Boolean): DorbeZaPlayer {
    val player = remember { DesktopDorbeZaPlayer() }
    // Keyed on the remembered player, so the native player is released once, when this composable
    // leaves composition.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }
    return player
}

@Composable
actual fun VideoPlayerView(
    player: DorbeZaPlayer,
    modifier: Modifier,
    cropToFill: Boolean
) {
    // Any other player type renders nothing here.
    if (player is DesktopDorbeZaPlayer) {
        VlcjVideoPlayer(player, modifier)
    }
}

// Points JNA at the VLC libraries bundled in the app resources; DORBEZA_VLC_LOG enables VLC file logging.
private fun bundledVlcOptions(): List<String> {
    val resourcesDir = System.getProperty("compose.application.resources.dir")
        ?.takeIf { it.isNotBlank() }
        ?: return emptyList()
    val vlcDirectory = File(resourcesDir, "vlc")
    // With no bundled libvlc.dll, no search path is added and no options are returned.
    if (!File(vlcDirectory, "libvlc.dll").isFile) return emptyList()

    // Both libvlc and libvlccore must be found in the bundled folder.
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcDirectory.absolutePath)
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), vlcDirectory.absolutePath)

    // Logging options are added only when the variable is set and not blank.
    val vlcLogPath = System.getenv("DORBEZA_VLC_LOG")?.takeIf { it.isNotBlank() }
    return if (vlcLogPath != null) {
        listOf("--verbose=2", "--file-logging", "--logfile=$vlcLogPath")
    } else {
        emptyList()
    }
}
