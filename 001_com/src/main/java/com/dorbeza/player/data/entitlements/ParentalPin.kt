package com.dorbeza.player.data.entitlements

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private const val PIN_ITERATIONS = 120_000

/**
 * Salted PBKDF2 hash of a parental PIN, stored as "pbkdf2$iterations$salt$hash" (Base64 parts),
 * so the PIN itself is never saved.
 */
fun createParentalPin(pin: String): String {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val encoder = Base64.getEncoder()
    return "pbkdf2\$$PIN_ITERATIONS\$${encoder.encodeToString(salt)}\$${encoder.encodeToString(pinHash(pin, salt, PIN_ITERATIONS))}"
}

/**
 * False for a wrong PIN and for a stored value not made by [createParentalPin].
 */
fun verifyParentalPin(pin: String, stored: String): Boolean {
    val parts = stored.split('$')
    if (parts.size != 4 || parts[0] != "pbkdf2") return false
    val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
    val decoder = Base64.getDecoder()
    val salt = runCatching { decoder.decode(parts[2]) }.getOrNull() ?: return false
    val expected = runCatching { decoder.decode(parts[3]) }.getOrNull() ?: return false
    // Constant-time comparison, so timing does not reveal how much of the hash matched.
    return MessageDigest.isEqual(pinHash(pin, salt, iterations), expected)
}

private fun pinHash(pin: String, salt: ByteArray, iterations: Int): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pin.toCharArray(), salt, iterations, 256))
        .encoded
