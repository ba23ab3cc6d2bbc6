package com.dorbeza.player.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.sun.jna.NativeLibrary
import java.io.File
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil

// Registers the bundled VLC libraries with JNA and returns extra VLC options (file logging when requested).
internal fun bundledVlcOptions(): List<String> {
    val resourcesDir = System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() } ?: return emptyList()
    val vlcDir = File(resourcesDir, "vlc")
    // Without a bundled libvlc.dll no search path is added and no options are returned, so the log
    // variable is ignored.
    if (!File(vlcDir, "libvlc.dll").isFile) return emptyList()
    // Both libvlc and libvlccore are pointed at the bundled folder so JNA loads each from the same
    // copy.
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcDir.absolutePath)
    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), vlcDir.absolutePath)
    return System.getenv("DORBEZA_VLC_LOG")?.takeIf { it.isNotBlank() }?.let { logFile ->
        listOf("--verbose=2", "--file-logging", "--logfile=$logFile")
    }.orEmpty()
}

@Composable
actual fun rememberDorbeZaPlayer(hardwareDecoding: Boolean): DorbeZaPlayer {
    val player = remember { DesktopDorbeZaPlayer() }
    // remember keeps one player across recompositions; its loading session is released only when
    // this leaves composition.
    DisposableEffect(player) { onDispose { player.disposeLoadingSession() } }
    return player
}

@Composable
actual fun VideoPlayerView(
    player: DorbeZaPlayer,
    modifier: Modifier,
    cropToFill: Boolean,
    stableFullscreenSurface: Boolean,
) {
    when (player) {
        is DesktopDorbeZaPlayer -> VlcjVideoPlayer(player, modifier)
    }
}
