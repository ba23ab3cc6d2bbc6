/*
 * Forwards each write to the wrapped stream and keeps a running byte total in count.
 */
package com.dorbeza.player.data.recording

import java.io.OutputStream

internal class CountingRecordingOutput(private val target: OutputStream) : OutputStream() {
    var count: Long = 0
        private set

    override fun write(value: Int) {
        target.write(value)
        count += 1
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        target.write(bytes, offset, length)
        // Only the written slice is counted, and only after the target write returns.
        count += length
    }

    override fun flush() = target.flush()
}
