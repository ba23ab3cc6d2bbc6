/*
 * Computes MD4 digests as a MessageDigestSpi. Input fills a 64-byte buffer, and each full buffer
 * is processed at once: it is decoded into sixteen little-endian words and mixed into four state
 * words over three rounds. engineDigest appends a 0x80 marker, zero padding up to byte 56 and the
 * 64-bit message bit length, all through engineUpdate, so the last block is processed the same
 * way. It then writes the state little-endian and resets, so the instance can hash another
 * message.
 */
package com.dorbeza.player.data.recording

import java.security.MessageDigestSpi

internal class DorbeZaMd4Digest : MessageDigestSpi() {
    private var stateA = 0
    private var stateB = 0
    private var stateC = 0
    private var stateD = 0
    private val buffer = ByteArray(64)
    private val words = IntArray(16)
    private var bufferSize = 0
    /**
     * Counts every byte passed through engineUpdate, including the padding added by engineDigest.
     */
    private var byteCount = 0L

    init {
        engineReset()
    }

    override fun engineGetDigestLength(): Int = 16

    override fun engineUpdate(input: Byte) {
        buffer[bufferSize++] = input
        byteCount++
        if (bufferSize == buffer.size) {
            processBlock()
            bufferSize = 0
        }
    }

    override fun engineUpdate(input: ByteArray, offset: Int, len: Int) {
        require(offset >= 0 && len >= 0 && offset <= input.size - len) {
            "Invalid MD4 input range"
        }

        var inputOffset = offset
        var remaining = len
        while (remaining > 0) {
            val copyLength = minOf(remaining, buffer.size - bufferSize)
            input.copyInto(buffer, bufferSize, inputOffset, inputOffset + copyLength)
            bufferSize += copyLength
            byteCount += copyLength
            inputOffset += copyLength
            remaining -= copyLength

            if (bufferSize == buffer.size) {
                processBlock()
                bufferSize = 0
            }
        }
    }

    override fun engineDigest(): ByteArray {
        // The length is captured before padding, because the padding bytes also increase
        // byteCount.
        val bitLength = byteCount * 8
        engineUpdate(0x80.toByte())
        // If the 0x80 marker pushes bufferSize past 56, the zeros wrap through a processed block.
        // For a 60-byte message, the marker lands at index 60, three zeros reach 64, and 56 more
        // zeros follow in a new block. A 55-byte message needs no zeros.
        while (bufferSize != 56) {
            engineUpdate(0)
        }
        for (i in 0 until 8) {
            // The length goes low byte first. These 8 bytes bring the buffer to 64, which triggers
            // the final processBlock.
            engineUpdate((bitLength ushr (i * 8)).toByte())
        }

        return ByteArray(16).also { output ->
            writeLittleEndian(stateA, output, 0)
            writeLittleEndian(stateB, output, 4)
            writeLittleEndian(stateC, output, 8)
            writeLittleEndian(stateD, output, 12)
        }.also { engineReset() }
    }

    override fun engineReset() {
        // Standard MD4 starting values; 0xefcdab89 and 0x98badcfe exceed Int range, so they need
        // toInt().
        stateA = 0x67452301
        stateB = 0xefcdab89.toInt()
        stateC = 0x98badcfe.toInt()
        stateD = 0x10325476
        buffer.fill(0)
        words.fill(0)
        bufferSize = 0
        byteCount = 0
    }

    private fun processBlock() {
        for (i in 0 until 16) {
            val offset = i * 4
            // Masking each byte with 0xff stops sign extension before the bytes are shifted into
            // place.
            words[i] = (buffer[offset].toInt() and 0xff) or
                ((buffer[offset + 1].toInt() and 0xff) shl 8) or
                ((buffer[offset + 2].toInt() and 0xff) shl 16) or
                ((buffer[offset + 3].toInt() and 0xff) shl 24)
        }

        var a = stateA
        var b = stateB
        var c = stateC
        var d = stateD

        // Round 1 takes the words in order 0 to 15 with rotations of 3, 7, 11 and 19.
        for (index in 0 until 4) {
            val base = index * 4
            a = rotate(a + choose(b, c, d) + words[base], 3)
            d = rotate(d + choose(a, b, c) + words[base + 1], 7)
            c = rotate(c + choose(d, a, b) + words[base + 2], 11)
            b = rotate(b + choose(c, d, a) + words[base + 3], 19)
        }

        // Round 2 takes the words column by column and adds 0x5a827999 at each step.
        val secondRoundWords = intArrayOf(0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15)
        for (index in 0 until 4) {
            val base = index * 4
            a = rotate(a + majority(b, c, d) + words[secondRoundWords[base]] + 0x5a827999, 3)
            d = rotate(d + majority(a, b, c) + words[secondRoundWords[base + 1]] + 0x5a827999, 5)
            c = rotate(c + majority(d, a, b) + words[secondRoundWords[base + 2]] + 0x5a827999, 9)
            b = rotate(b + majority(c, d, a) + words[secondRoundWords[base + 3]] + 0x5a827999, 13)
        }

        // Round 3 uses a bit-reversed word order and adds 0x6ed9eba1.
        val thirdRoundWords = intArrayOf(0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15)
        for (index in 0 until 4) {
            val base = index * 4
            a = rotate(a + parity(b, c, d) + words[thirdRoundWords[base]] + 0x6ed9eba1, 3)
            d = rotate(d + parity(a, b, c) + words[thirdRoundWords[base + 1]] + 0x6ed9eba1, 9)
            c = rotate(c + parity(d, a, b) + words[thirdRoundWords[base + 2]] + 0x6ed9eba1, 11)
            b = rotate(b + parity(c, d, a) + words[thirdRoundWords[base + 3]] + 0x6ed9eba1, 15)
        }

        // The additions wrap modulo 2^32 through Int overflow, which is the arithmetic this mixing
        // relies on.
        stateA += a
        stateB += b
        stateC += c
        stateD += d
        words.fill(0)
    }

    /**
     * Takes each bit from y where x has a 1 bit, and from z otherwise.
     */
    private fun choose(x: Int, y: Int, z: Int): Int = (x and y) or ((x.inv()) and z)

    /**
     * A bit is set when at least two of the three inputs have it set.
     */
    private fun majority(x: Int, y: Int, z: Int): Int = (x and y) or (x and z) or (y and z)

    private fun parity(x: Int, y: Int, z: Int): Int = x xor y xor z

    private fun rotate(value: Int, bits: Int): Int = value.rotateLeft(bits)

    /**
     * Writes the low byte first, matching the little-endian word decoding in processBlock.
     */
    private fun writeLittleEndian(value: Int, output: ByteArray, offset: Int) {
        for (i in 0 until 4) {
            output[offset + i] = (value ushr (i * 8)).toByte()
        }
    }
}
