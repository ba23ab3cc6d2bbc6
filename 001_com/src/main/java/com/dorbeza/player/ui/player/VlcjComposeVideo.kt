/*
 * Shows VLC video inside the Compose desktop UI, using a native canvas surface on most systems and
 * a callback surface that copies frame buffers into a panel on macOS. Both paths store the surface
 * on the player, turn off vlcj's own key and mouse handling, set the surface on the media player
 * and then call onVideoSurfaceReady. If the player has no media player or factory yet, only a
 * black box is drawn.
 */
package com.dorbeza.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color as AwtColor
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

import javax.swing.JPanel

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

@Composable
fun VlcjVideoPlayer(
    player: DesktopDorbeZaPlayer,
    modifier: Modifier = Modifier,
) {
    val mediaPlayer = player.mediaPlayer
    val factory = player.mediaPlayerFactory
    if (mediaPlayer == null || factory == null) {
        Box(modifier.background(Color.Black))
        return
    }

    // The OS check runs once per composition instance; a missing os.name becomes an empty string,
    // which leads to the native path.
    val isMacOs = remember { System.getProperty("os.name").orEmpty().startsWith("Mac", ignoreCase = true) }
    if (isMacOs) {
        MacVlcVideoPlayer(player, mediaPlayer, factory, modifier)
    } else {
        NativeVlcVideoPlayer(player, mediaPlayer, factory, modifier)
    }
}

@Composable
private fun NativeVlcVideoPlayer(
    player: DesktopDorbeZaPlayer,
    mediaPlayer: EmbeddedMediaPlayer,
    factory: MediaPlayerFactory,
    modifier: Modifier,
) {
    // The canvas is kept across recompositions so the video surface stays bound to the same native
    // component.
    val canvas = remember {
        Canvas().apply {
            background = AwtColor.BLACK
            isFocusable = false
            enableInputMethods(false)
        }
    }
    val panel = remember(canvas) {
        JPanel(BorderLayout()).apply {
            background = AwtColor.BLACK
            isOpaque = true
            add(canvas, BorderLayout.CENTER)
        }
    }
    val surface = remember(factory, canvas) {
        factory.videoSurfaces().newVideoSurface(canvas)
    }
    DisposableEffect(mediaPlayer, surface) {
        player.activeVideoSurface = surface
        mediaPlayer.input().enableKeyInputHandling(false)
        mediaPlayer.input().enableMouseInputHandling(false)
        // This flag makes sure the surface is set and onVideoSurfaceReady fires at most once per
        // effect run, even if displayability changes again later.
        var attached = false
        val attachWhenDisplayable = {
            if (!attached && canvas.isDisplayable) {
                attached = true
                mediaPlayer.videoSurface().set(surface)
                player.onVideoSurfaceReady()
            }
        }
        // The canvas usually becomes displayable only after SwingPanel places it in a realized
        // window, so attaching waits for the DISPLAYABILITY_CHANGED hierarchy event.
        val hierarchyListener = HierarchyListener { event ->
            if (event.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L) {
                attachWhenDisplayable()
            }
        }
        canvas.addHierarchyListener(hierarchyListener)
        // This immediate attempt covers a canvas that is already displayable when the effect
        // starts.
        attachWhenDisplayable()
        onDispose {
            // Disposal only removes the listener; the surface stays set on the media player.
            canvas.removeHierarchyListener(hierarchyListener)
        }
    }
    SwingPanel(factory = { panel }, modifier = modifier)
}

@Composable
private fun MacVlcVideoPlayer(
    player: DesktopDorbeZaPlayer,
    mediaPlayer: EmbeddedMediaPlayer,
    factory: MediaPlayerFactory,
    modifier: Modifier,
) {
    val panel = remember { MacVideoPanel() }
    val formatCallback = remember(panel) {
        object : BufferFormatCallbackAdapter() {
            /**
             * VLC passes the source size here; the panel is prepared first, then a
             * 32-bit-per-pixel RGB format of the same size is returned, so a 1920x1080 frame takes
             * 1920*1080*4 = 8,294,400 bytes.
             */
            override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                panel.prepare(sourceWidth, sourceHeight)
                return RV32BufferFormat(sourceWidth, sourceHeight)
            }
        }
    }
    val callback = remember(panel) {
        // Only the first buffer is passed on, since RV32 frames use a single plane.
        RenderCallback { _, nativeBuffers, format ->
            panel.publish(nativeBuffers[0], format.width, format.height)
        }
    }
    // Buffer-rendering callback surface.
    val surface = remember(factory, formatCallback, callback) {
        factory.videoSurfaces().newVideoSurface(
            formatCallback,
            callback,
            true,
        )
    }
    DisposableEffect(mediaPlayer, surface) {
        player.activeVideoSurface = surface
        mediaPlayer.input().enableKeyInputHandling(false)
        mediaPlayer.input().enableMouseInputHandling(false)
        // The callback surface needs no displayable component, so it is set at once instead of
        // waiting for a hierarchy event.
        mediaPlayer.videoSurface().set(surface)
        player.onVideoSurfaceReady()
        onDispose {}
    }
    SwingPanel(factory = { panel }, modifier = modifier)
}
