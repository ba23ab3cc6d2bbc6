/*
 * Computes AES-CMAC tags as a JCA MacSpi. engineInit builds an AES/ECB cipher and derives two
 * subkeys by encrypting a zero block and doubling it. The update methods gather input in a 16-byte
 * buffer, and each full block is chained into `state` through AES. A full buffer is only processed
 * when more input arrives, so engineDoFinal always finds the last block in the buffer and can mask
 * it with the right subkey. engineInit must run before any update or final call, and each
 * engineDoFinal resets the buffer and state so the instance can compute more tags with the same
 * key.
 */
package com.dorbeza.player.data.recording

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.Cipher
import javax.crypto.MacSpi
import javax.crypto.spec.SecretKeySpec

internal open class DorbeZaAesCmac : MacSpi() {
    /**
     * Stays null until engineInit succeeds; requireInitialized and encrypt both check it.
     */
    private var cipher: Cipher? = null
    private var firstSubkey = ByteArray(BLOCK_SIZE)
    private var secondSubkey = ByteArray(BLOCK_SIZE)
    private val buffer = ByteArray(BLOCK_SIZE)
    private val state = ByteArray(BLOCK_SIZE)
    /**
     * Once data has arrived this stays between 1 and 16, because a full buffer waits for more
     * input before it is processed.
     */
    private var bufferSize = 0

    override fun engineGetMacLength(): Int = BLOCK_SIZE

    override fun engineInit(key: Key, params: AlgorithmParameterSpec?) {
        if (params != null) {
            throw InvalidAlgorithmParameterException("AES-CMAC does not use parameters")
        }

        val keyBytes = key.encoded ?: throw InvalidKeyException("AES-CMAC requires an encoded AES key")
        // Only the 128-, 192- and 256-bit AES key sizes are accepted.
        if (keyBytes.size !in setOf(16, 24, 32)) {
            throw InvalidKeyException("Invalid AES key length")
        }

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
            }
            val zeroBlock = ByteArray(BLOCK_SIZE)
            val initialEncryption = encrypt(zeroBlock)
            // firstSubkey is the double of AES(zero block), and secondSubkey is the double of
            // firstSubkey.
            firstSubkey = doubleBlock(initialEncryption)
            secondSubkey = doubleBlock(firstSubkey)
            // Clears any message data left over from use under an earlier key.
            engineReset()
        } catch (exception: Exception) {
            throw InvalidKeyException("Could not initialize AES-CMAC", exception)
        }
    }

    override fun engineUpdate(input: Byte) {
        requireInitialized()
        // The full buffer is processed only now, so the last block of a message is still buffered
        // when engineDoFinal runs.
        if (bufferSize == BLOCK_SIZE) processBufferedBlock()
        buffer[bufferSize++] = input
    }

    override fun engineUpdate(input: ByteArray, offset: Int, len: Int) {
        // The range is checked before initialization. For example, offset 10 with len 8 on a
        // 16-byte array fails because 10 > 8.
        require(offset >= 0 && len >= 0 && offset <= input.size - len) {
            "Invalid AES-CMAC input range"
        }
        requireInitialized()

        var inputOffset = offset
        var remaining = len
        while (remaining > 0) {
            if (bufferSize == BLOCK_SIZE) processBufferedBlock()
            // Example: with bufferSize 5 and 20 bytes remaining, 11 bytes are copied; the next
            // pass processes the full block and copies the other 9.
            val copyLength = minOf(remaining, BLOCK_SIZE - bufferSize)
            input.copyInto(buffer, bufferSize, inputOffset, inputOffset + copyLength)
            bufferSize += copyLength
            inputOffset += copyLength
            remaining -= copyLength
        }
    }

    override fun engineDoFinal(): ByteArray {
        requireInitialized()
        val lastBlock = ByteArray(BLOCK_SIZE)

        // A complete final block is masked with firstSubkey. An empty message takes the else
        // branch, which gives 0x80 at index 0 masked with secondSubkey.
        if (bufferSize == BLOCK_SIZE) {
            for (i in 0 until BLOCK_SIZE) {
                lastBlock[i] = (buffer[i].toInt() xor firstSubkey[i].toInt()).toByte()
            }
        } else {
            buffer.copyInto(lastBlock, startIndex = 0, endIndex = bufferSize)
            // bufferSize is below 16 in this branch, so the 0x80 marker always fits, and the
            // zero-filled array supplies the rest of the padding.
            lastBlock[bufferSize] = 0x80.toByte()
            for (i in 0 until BLOCK_SIZE) {
                lastBlock[i] = (lastBlock[i].toInt() xor secondSubkey[i].toInt()).toByte()
            }
        }

        for (i in 0 until BLOCK_SIZE) {
            lastBlock[i] = (lastBlock[i].toInt() xor state[i].toInt()).toByte()
        }

        // Only the buffer and state are cleared; the cipher and subkeys stay for the next message.
        return encrypt(lastBlock).also { engineReset() }
    }

    override fun engineReset() {
        buffer.fill(0)
        state.fill(0)
        bufferSize = 0
    }

    /**
     * One chaining step: state becomes AES(buffer xor state), and the buffer is emptied.
     */
    private fun processBufferedBlock() {
        for (i in 0 until BLOCK_SIZE) {
            buffer[i] = (buffer[i].toInt() xor state[i].toInt()).toByte()
        }
        encrypt(buffer).copyInto(state)
        buffer.fill(0)
        bufferSize = 0
    }

    private fun encrypt(block: ByteArray): ByteArray =
        cipher?.doFinal(block) ?: throw IllegalStateException("AES-CMAC has not been initialized")

    private fun requireInitialized() {
        if (cipher == null) throw IllegalStateException("AES-CMAC has not been initialized")
    }

    // Doubles a block in GF(2^128), used to derive the CMAC subkeys.
    private fun doubleBlock(input: ByteArray): ByteArray {
        // Shifts the whole block left by one bit, carrying from the last byte toward the first. If
        // a bit falls off the front, the last byte is xored with 0x87. Example: 0x80 followed by
        // zeros shifts to all zeros with carry 1, giving a last byte of 0x87.
        val output = ByteArray(BLOCK_SIZE)
        var carry = 0
        for (i in input.indices.reversed()) {
            val next = input[i].toInt() and 0xff
            output[i] = ((next shl 1) or carry).toByte()
            carry = next ushr 7
        }
        if (carry != 0) {
            output[output.lastIndex] = (output[output.lastIndex].toInt() xor 0x87).toByte()
        }
        return output
    }

    private companion object {
        const val BLOCK_SIZE = 16
    }
}
