/*
 * Provides platform services for a desktop JVM build, using AWT and Swing for dialogs and windows
 * and JNA calls into Kernel32 on Windows. The file and folder pickers return false when headless.
 * Otherwise they block until the user closes the dialog, then report the choice through a
 * callback. Picture-in-picture runs on the AWT event thread as a toggle: one call saves the
 * visible frame's bounds, state and always-on-top flag into fields and shrinks it to a screen
 * corner, and the next call restores them. Photo-frame mode keeps at most one keep-awake task on a
 * shared daemon scheduler, replacing it under a lock on each call.
 */
package com.dorbeza.player.util

import com.sun.jna.platform.win32.Kernel32
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import kotlin.system.exitProcess

class DesktopPlatformServices : PlatformServices {
    /**
     * The thread is a daemon, so a pending keep-awake task never keeps the JVM alive.
     */
    private val displayAwake = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "dorbeza-photo-frame-power").apply { isDaemon = true }
    }
    /**
     * Read and replaced only inside the synchronized block of setPhotoFrameMode.
     */
    private var awakeTask: ScheduledFuture<*>? = null
    /**
     * Non-null means the frame is shrunk and holds the bounds to restore; it also decides which
     * way enterPictureInPicture toggles.
     */
    private var pictureInPictureBounds: Rectangle? = null
    private var pictureInPictureState = Frame.NORMAL
    private var pictureInPictureAlwaysOnTop = false

    /**
     * Rebuilt from user.home on each access; the result of mkdirs is ignored, so the same File is
     * returned even if the directory could not be created.
     */
    override val cacheDir: File
        get() = File(System.getProperty("user.home"), ".dorbeza/cache").also { it.mkdirs() }

    override fun isTelevisionDevice(): Boolean = true

    /**
     * Matches os.name by prefix after lowercasing, so "Mac OS X" gives "macos" and Linux falls
     * through to "desktop".
     */
    override fun portalPlatform(): String = when {
        System.getProperty("os.name").lowercase(Locale.ROOT).startsWith("windows") -> "windows"
        System.getProperty("os.name").lowercase(Locale.ROOT).startsWith("mac") -> "macos"
        else -> "desktop"
    }

    override fun feedbackPlatform(): String = portalPlatform()

    /**
     * A non-blank system property wins over a non-blank environment variable, which wins over the
     * interface default.
     */
    override fun trialFeedbackEndpoint(): String =
        System.getProperty("dorbeza.trialFeedbackEndpoint")?.takeIf(String::isNotBlank)
            ?: System.getenv("DORBEZA_TRIAL_FEEDBACK_ENDPOINT")?.takeIf(String::isNotBlank)
            ?: super.trialFeedbackEndpoint()

    override fun exitApp() {
        exitProcess(0)
    }

    /**
     * With no Desktop support nothing happens; any failure, such as a malformed URI, is printed
     * and swallowed.
     */
    override fun openUrl(url: String) {
        try {
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url))
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Hands the URL to the system browser and returns true only if browse threw nothing.
     */
    override fun openExternalPlayer(url: String, title: String): Boolean {
        if (!Desktop.isDesktopSupported()) return false
        return try {
            Desktop.getDesktop().browse(URI(url))
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun pickPlaylistFile(onPicked: (PickedPlaylistFile) -> Unit): Boolean {
        if (GraphicsEnvironment.isHeadless()) return false
        // A null owner gives a free-standing modal dialog; showing it blocks this thread until it
        // closes.
        val dialog = FileDialog(null as java.awt.Frame?, "Import M3U playlist", FileDialog.LOAD)
        // Matching ignores case, so .M3U and .M3U8 files are also listed.
        dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(".m3u", true) || name.endsWith(".m3u8", true) }
        dialog.isVisible = true
        // Cancelling still returns true but never calls onPicked, unlike pickLocalMediaFolder,
        // which reports null.
        val fileName = dialog.file ?: return true
        val file = File(dialog.directory, fileName)
        // Reads the whole file as UTF-8 on the calling thread; a read error propagates to the
        // caller.
        onPicked(PickedPlaylistFile(file.name, file.toURI().toString(), file.readText()))
        return true
    }

    override fun pickLocalMediaFolder(onPicked: (String?) -> Unit): Boolean {
        if (GraphicsEnvironment.isHeadless()) return false
        val chooser = JFileChooser()
        chooser.dialogTitle = "Choose a Local Media folder"
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.isAcceptAllFileFilterUsed = false
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            // The canonical file resolves links and ".." before it becomes a file: URI.
            onPicked(chooser.selectedFile.canonicalFile.toURI().toString())
        } else {
            onPicked(null)
        }
        return true
    }

    /**
     * Returns at once; the window work is queued on the AWT event thread.
     */
    override fun enterPictureInPicture() {
        EventQueue.invokeLater {
            // With no visible frame titled "DorbeZa", nothing changes and any saved state is
            // kept for a later call.
            val window = Frame.getFrames().firstOrNull { it.isVisible && it.title == "DorbeZa" } ?: return@invokeLater
            // Second call: restore the saved settings and clear the marker so the next call
            // shrinks again.
            pictureInPictureBounds?.let { bounds ->
                window.isAlwaysOnTop = pictureInPictureAlwaysOnTop
                window.bounds = bounds
                window.extendedState = pictureInPictureState
                pictureInPictureBounds = null
                return@invokeLater
            }
            pictureInPictureBounds = window.bounds
            pictureInPictureState = window.extendedState
            pictureInPictureAlwaysOnTop = window.isAlwaysOnTop
            // Example: a 1920x1080 screen with a 40-pixel bottom taskbar gives a 640x400 window at
            // x=1280, y=640.
            val screen = window.graphicsConfiguration.bounds
            val insets = Toolkit.getDefaultToolkit().getScreenInsets(window.graphicsConfiguration)
            val width = minOf(640, screen.width - insets.left - insets.right)
            val height = minOf(400, screen.height - insets.top - insets.bottom)
            // Reset a maximized or iconified frame to NORMAL so the new bounds apply.
            window.extendedState = Frame.NORMAL
            window.setBounds(screen.x + screen.width - insets.right - width, screen.y + screen.height - insets.bottom - height, width, height)
            window.isAlwaysOnTop = true
        }
    }

    override fun requestAppReview() {}

    override fun setPhotoFrameMode(active: Boolean, keepAwake: Boolean) {
        // Cancelling before scheduling keeps at most one task; cancel(false) lets a run in
        // progress finish.
        synchronized(this) {
            awakeTask?.cancel(false)
            awakeTask = null
            if (!active || !keepAwake) return
            // Periodically reset the Windows idle timers so the display and system stay awake.
            if (portalPlatform() == "windows") awakeTask = displayAwake.scheduleAtFixedRate({
                runCatching { Kernel32.INSTANCE.SetThreadExecutionState(Kernel32.ES_DISPLAY_REQUIRED or Kernel32.ES_SYSTEM_REQUIRED) }
            }, 0, 15, TimeUnit.SECONDS)
        }
    }

}
