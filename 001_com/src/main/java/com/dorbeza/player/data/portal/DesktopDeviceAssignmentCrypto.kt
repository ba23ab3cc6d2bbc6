package com.dorbeza.player.data.portal

import com.github.javakeyring.Keyring
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * The device's RSA key for portal assignments: the portal gets the public key, checks challenge
 * signatures with it and wraps each assignment's AES key for it. The private key is created once
 * and kept where the device identity secret is kept (a private file on macOS, the system keyring
 * elsewhere).
 */
class DesktopDeviceAssignmentCrypto(
    private val loadKey: () -> String? = ::loadStoredKey,
    private val saveKey: (String) -> Unit = ::storeKey,
) : DeviceAssignmentCrypto {
    private val privateKey: PrivateKey by lazy {
        val stored = loadKey()?.let { encoded ->
            runCatching {
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded)))
            }.getOrNull()
        }
        // An unreadable stored key is replaced; the portal then sees a new public key.
        stored ?: KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
            .also { saveKey(Base64.getEncoder().encodeToString(it.encoded)) }
    }

    private val publicKey: PublicKey by lazy {
        val key = privateKey as RSAPrivateCrtKey
        KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent))
    }

    override fun publicKeySpkiBase64(): String = Base64.getEncoder().encodeToString(publicKey.encoded)

    override fun signChallengeBase64(challenge: String): String {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(privateKey)
        signature.update(challenge.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /**
     * The AES key comes wrapped with RSA-OAEP (SHA-256); the assignment is AES-GCM with the
     * assignment id as associated data, so a ciphertext cannot be replayed under another id.
     */
    override fun decryptAssignment(
        assignmentId: String,
        wrappedKeyBase64: String,
        ivBase64: String,
        ciphertextBase64: String,
    ): String {
        val decoder = Base64.getDecoder()
        val unwrap = Cipher.getInstance("RSA/ECB/OAEPPadding")
        unwrap.init(
            Cipher.DECRYPT_MODE,
            privateKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        val aesKey = SecretKeySpec(unwrap.doFinal(decoder.decode(wrappedKeyBase64)), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, decoder.decode(ivBase64)))
        cipher.updateAAD(assignmentId.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(decoder.decode(ciphertextBase64)), Charsets.UTF_8)
    }

    companion object {
        private const val KEY_FILE = "device-assignment-key-v1"
        private const val SERVICE = "tv.dorbeza.player"
        private const val ACCOUNT = "device-assignment-key-v1"

        private fun loadStoredKey(): String? =
            if (DesktopMacSecretStore.isMacOs()) DesktopMacSecretStore.read(KEY_FILE)
            else runCatching { Keyring.create().use { it.getPassword(SERVICE, ACCOUNT) } }.getOrNull()?.takeIf(String::isNotBlank)

        private fun storeKey(value: String) {
            if (DesktopMacSecretStore.isMacOs()) DesktopMacSecretStore.write(KEY_FILE, value)
            // As for the identity secret, a key that cannot be stored is an error rather than a
            // key that changes on every start.
            else runCatching { Keyring.create().use { it.setPassword(SERVICE, ACCOUNT, value) } }.getOrElse {
                throw IllegalStateException("Secure operating-system credential storage is unavailable.", it)
            }
        }
    }
}
