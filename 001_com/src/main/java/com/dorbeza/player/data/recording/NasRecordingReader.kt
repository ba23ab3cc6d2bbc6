/*
 * A closeable reader that reads a NAS recording of known length at any position.
 */
package com.dorbeza.player.data.recording

import java.io.Closeable

interface NasRecordingReader : Closeable {
    val length: Long
    fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int
}
