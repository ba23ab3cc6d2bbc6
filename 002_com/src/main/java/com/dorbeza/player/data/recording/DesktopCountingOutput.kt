/*
 * Passes writes, flush and close through to the wrapped stream while tallying bytes in count,
 * which finishRecordingJob reads.
 */
package com.dorbeza.player.data.recording

import java.io.OutputStream

internal class DesktopCountingOutput(private val target: OutputStream) : OutputStream() {
    var count: Long = 0
        private set

    override fun write(value: Int) {
        target.write(value)
        count += 1
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        target.write(bytes, offset, length)
        // Uses length, not array size, so offset slices count correctly.
        count += length
    }

    override fun flush() = target.flush()
    override fun close() = target.close()
}
