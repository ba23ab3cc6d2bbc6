/*
 * Implements PlatformServices for a desktop JVM using AWT, Swing and, on Windows, JNA calls into
 * Kernel32. Photo-frame mode keeps the display awake with a repeating Kernel32 call on one daemon
 * thread. The current future is held so that each call cancels the previous task.
 * Picture-in-picture toggles: the first call saves the main frame's bounds, state and
 * always-on-top flag and moves the frame to a small corner window, and the next call restores
 * them. Other members resolve the platform name, cache folder and feedback endpoint, and open URLs
 * or file pickers.
 */
package com.dorbeza.player.util

import com.sun.jna.platform.win32.Kernel32
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.FilenameFilter
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.io.File
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import kotlin.system.exitProcess

class DesktopPlatformServices : PlatformServices {
    /**
     * A daemon thread, so a scheduled keep-awake task does not keep the JVM running at exit.
     */
    private val displayAwake: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "dorbeza-photo-frame-power").apply { isDaemon = true }
    }
    /**
     * Read and replaced only inside the synchronized setPhotoFrameMode; null when no keep-awake
     * task is scheduled.
     */
    private var awakeTask: ScheduledFuture<*>? = null

    /**
     * Non-null only while the frame is in picture-in-picture, holding the bounds to restore.
     */
    private var pictureInPictureBounds: Rectangle? = null
    private var pictureInPictureState = Frame.NORMAL
    private var pictureInPictureAlwaysOnTop = false

    @Synchronized
    override fun setPhotoFrameMode(active: Boolean, keepAwake: Boolean) {
        // Cancelling first keeps repeated calls from stacking tasks; false lets a call that is
        // already running finish.
        awakeTask?.cancel(false)
        awakeTask = null
        // Keep-awake runs only when both flags are true on Windows; for example, active=true with
        // keepAwake=false just stops any running task.
        if (!active || !keepAwake || portalPlatform() != "windows") return

        // Runs at once and then every 15 seconds. runCatching keeps a thrown error from ending the
        // fixed-rate schedule.
        awakeTask = displayAwake.scheduleAtFixedRate({
            runCatching {
                // ES_SYSTEM_REQUIRED | ES_DISPLAY_REQUIRED
                Kernel32.INSTANCE.SetThreadExecutionState(3)
            }
        }, 0, 15, TimeUnit.SECONDS)
    }

    /**
     * The folder is created if missing on every read, and the result of mkdirs is not checked.
     */
    override val cacheDir: File
        get() = File(System.getProperty("user.home"), ".dorbeza/cache").apply { mkdirs() }

    override fun isTelevisionDevice(): Boolean = true
    /**
     * Maps os.name by prefix; for example, "Mac OS X" becomes "mac os x", which gives "macos", and
     * Linux falls to "desktop".
     */
    override fun portalPlatform(): String {
        val osName = System.getProperty("os.name").lowercase()
        return when {
            osName.startsWith("windows") -> "windows"
            osName.startsWith("mac") -> "macos"
            else -> "desktop"
        }
    }
    override fun feedbackPlatform(): String = portalPlatform()
    /**
     * The system property comes before the environment variable, and a blank value from either
     * falls through to the interface default.
     */
    override fun trialFeedbackEndpoint(): String {
        return System.getProperty("dorbeza.trialFeedbackEndpoint")?.takeIf { it.isNotBlank() }
            ?: System.getenv("DORBEZA_TRIAL_FEEDBACK_ENDPOINT")?.takeIf { it.isNotBlank() }
            ?: super.trialFeedbackEndpoint()
    }

    override fun exitApp() {
        exitProcess(0)
    }
    
    /**
     * Does nothing without Desktop support; parse and browse errors are printed and swallowed.
     */
    override fun openUrl(url: String) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(URI(url))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when the browse call completes without throwing.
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

    /**
     * Returns false only when headless; a cancelled dialog still returns true without calling
     * onPicked.
     */
    override fun pickPlaylistFile(onPicked: (PickedPlaylistFile) -> Unit): Boolean {
        if (GraphicsEnvironment.isHeadless()) return false
        val dialog = FileDialog(null as Frame?, "Import M3U playlist", FileDialog.LOAD).apply {
            filenameFilter = FilenameFilter { _, name ->
                name.endsWith(".m3u", ignoreCase = true) || name.endsWith(".m3u8", ignoreCase = true)
            }
        }
        // A load-mode FileDialog blocks here until the user closes it.
        dialog.isVisible = true

        val fileName = dialog.file ?: return true
        val file = File(dialog.directory, fileName)
        // Read on the calling thread; an unreadable file throws out of this method.
        val content = file.readText(Charsets.UTF_8)
        onPicked(
            PickedPlaylistFile(
                fileName = file.name,
                path = file.toURI().toString(),
                content = content
            )
        )
        return true
    }

    /**
     * Unlike the playlist picker, a cancel calls onPicked with null; a chosen folder is passed as
     * a canonical file URI.
     */
    override fun pickLocalMediaFolder(onPicked: (String?) -> Unit): Boolean {
        if (GraphicsEnvironment.isHeadless()) return false
        val chooser = JFileChooser().apply {
            dialogTitle = "Choose a Local Media folder"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            onPicked(chooser.selectedFile.canonicalFile.toURI().toString())
        } else {
            onPicked(null)
        }
        return true
    }

    override fun enterPictureInPicture() {
        // The frame work and the saved fields are handled only on the AWT event thread.
        EventQueue.invokeLater {
            // Only a visible frame titled "DorbeZa" is affected. With none, nothing happens.
            val frame = Frame.getFrames().firstOrNull { it.isVisible && it.title == "DorbeZa" } ?: return@invokeLater
            // Saved bounds mean picture-in-picture is on, so this call restores the frame and
            // leaves that mode.
            val savedBounds = pictureInPictureBounds
            if (savedBounds != null) {
                frame.isAlwaysOnTop = pictureInPictureAlwaysOnTop
                frame.bounds = savedBounds
                frame.extendedState = pictureInPictureState
                pictureInPictureBounds = null
                return@invokeLater
            }

            pictureInPictureBounds = frame.bounds
            pictureInPictureState = frame.extendedState
            pictureInPictureAlwaysOnTop = frame.isAlwaysOnTop
            val screen = frame.graphicsConfiguration.bounds
            val insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.graphicsConfiguration)
            // The size is capped at 640x400 and never exceeds the usable screen. For example, a
            // 1920x1080 screen with a 40-pixel bottom inset gives 640x400 at x 1280, y 640.
            val width = minOf(640, screen.width - insets.left - insets.right)
            val height = minOf(400, screen.height - insets.top - insets.bottom)
            // The normal state is set before the bounds so that a maximized frame takes the new
            // size.
            frame.extendedState = Frame.NORMAL
            frame.setBounds(
                screen.x + screen.width - insets.right - width,
                screen.y + screen.height - insets.bottom - height,
                width,
                height
            )
            frame.isAlwaysOnTop = true
        }
    }

    override fun requestAppReview() {}

}
