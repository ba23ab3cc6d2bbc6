/*
 * Shows video frames in a Swing panel: callers size a shared RGB image with prepare and fill it
 * with publish, and the paint pass draws it letterboxed, all under one lock.
 */
package com.dorbeza.player.ui.player

import java.awt.Color
import java.awt.Graphics
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import javax.swing.JPanel

internal class MacVideoPanel : JPanel() {
    /**
     * Held by publish and paintComponent, so a frame is never drawn while it is being replaced or
     * filled.
     */
    private val frameLock = Any()
    private var frame: BufferedImage? = null

    init {
        background = Color.BLACK
        isOpaque = true
        isFocusable = false
        enableInputMethods(false)
    }

    fun prepare(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        synchronized(frameLock) {
            val current = frame
            if (current == null || current.width != width || current.height != height) {
                frame = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            }
        }
    }

    /**
     * Resizes like prepare, then copies as many ints as both the image and the buffer hold; a
     * short buffer leaves older pixels in the rest of the image. repaint runs after the lock is
     * released.
     */
    fun publish(nativeBuffer: ByteBuffer, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        synchronized(frameLock) {
            val current = frame
            if (current == null || current.width != width || current.height != height) {
                frame = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            }
            val target = (frame!!.raster.dataBuffer as DataBufferInt).data
            nativeBuffer.asIntBuffer().get(target, 0, minOf(target.size, nativeBuffer.asIntBuffer().remaining()))
        }
        repaint()
    }

    /**
     * Example: an 800x600 panel and a 1920x1080 frame scale by 0.4167 to 800x450, drawn at offset
     * (0, 75).
     */
    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        synchronized(frameLock) {
            val image = frame ?: return
            // Letterbox: scale to fit while keeping the aspect ratio, centred in the panel.
            val scale = minOf(width.toDouble() / image.width, height.toDouble() / image.height)
            val scaledWidth = (image.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (image.height * scale).toInt().coerceAtLeast(1)
            val x = (width - scaledWidth) / 2
            val y = (height - scaledHeight) / 2
            graphics.drawImage(image, x, y, scaledWidth, scaledHeight, null)
        }
    }
}
