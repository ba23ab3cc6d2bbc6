/*
 * Provides a desktop device's MAC-style identifier and a hashed identity key. macAddress returns a
 * stored canonical MAC, or else discovers a hardware address (or a fixed fallback), saves it and
 * returns it; adoptMacAddress replaces the stored value with a validated one. identityKey loads or
 * creates a random 32-byte secret, from DesktopMacSecretStore on macOS and from the OS keyring
 * elsewhere, and returns its SHA-256 hex digest. The constructor lambdas default to Java
 * Preferences and hardware lookup, and can be swapped out.
 */
package com.dorbeza.player.data.portal

import com.dorbeza.player.util.DeviceIdentity
import com.github.javakeyring.Keyring
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.prefs.Preferences

class DesktopDeviceIdentity(
    private val loadCanonicalMac: () -> String? = {
        Preferences.userRoot().node(PREFERENCES_NODE).get(DEVICE_MAC_KEY, null)
    },
    private val saveCanonicalMac: (String) -> Unit = { mac ->
        val node = Preferences.userRoot().node(PREFERENCES_NODE)
        node.put(DEVICE_MAC_KEY, mac)
        runCatching { node.flush() }
    },
    private val discoverHardwareMac: () -> String = { hardwareMacAddress() },
) : DeviceIdentity {

    override fun macAddress(): String {
        // A stored value is used only if it normalizes: " aa:bb:cc:dd:ee:ff " becomes
        // "AA:BB:CC:DD:EE:FF", while a dash-separated value is rejected and discovery runs again.
        normalizeMac(loadCanonicalMac())?.let { return it }

        val discovered = normalizeMac(discoverHardwareMac())
        val canonical = discovered ?: LOCALLY_ADMINISTERED_FINGERPRINT_MAC
        // The fallback is saved too, so later calls return the same value without discovering
        // again.
        saveCanonicalMac(canonical)
        return canonical
    }

    override fun adoptMacAddress(macAddress: String) {
        // Input that fails validation is ignored, and the previously stored MAC stays.
        val adopted = normalizeMac(macAddress) ?: return
        saveCanonicalMac(adopted)
    }

    override fun identityKey(): String {
        // On macOS the file is read first, then the keychain; a keychain hit is copied into the
        // file. With neither, a new random secret is written to the file.
        val secret = if (DesktopMacSecretStore.isMacOs()) {
            DesktopMacSecretStore.read(MAC_IDENTITY_FILE)
                ?: DesktopMacSecretStore.readKeychainWithTimeout(
                    "tv.dorbeza.player",
                    "device-identity-secret-v1",
                )?.also { DesktopMacSecretStore.write(MAC_IDENTITY_FILE, it) }
                ?: ByteArray(32).also(SecureRandom()::nextBytes)
                    .let(Base64.getEncoder()::encodeToString)
                    .also { DesktopMacSecretStore.write(MAC_IDENTITY_FILE, it) }
        } else {
            // A failure to create the keyring becomes an IllegalStateException. A read that throws
            // or returns blank counts as missing, so a new secret is generated and stored.
            runCatching {
                Keyring.create().use { keyRing ->
                    runCatching { keyRing.getPassword(SERVICE, ACCOUNT) }.getOrNull()
                        ?.takeIf(String::isNotBlank)
                        ?: run {
                            val generated = ByteArray(32).also(SecureRandom()::nextBytes)
                            val encoded = Base64.getEncoder().encodeToString(generated)
                            keyRing.setPassword(SERVICE, ACCOUNT, encoded)
                            encoded
                        }
                }
            }.getOrElse {
                throw IllegalStateException("Secure operating-system credential storage is unavailable.", it)
            }
        }
        // The caller only gets the digest, always 64 lowercase hex characters, never the raw
        // secret.
        return MessageDigest.getInstance("SHA-256")
            .digest(secret.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    companion object {
        private const val LOCALLY_ADMINISTERED_FINGERPRINT_MAC = "02:00:00:00:00:00"
        private const val PREFERENCES_NODE = "com.dorbeza.player"
        private const val DEVICE_MAC_KEY = "device_mac"
        private const val MAC_IDENTITY_FILE = "device-identity-v1"
        /**
         * The pattern allows only uppercase hex, so normalizeMac uppercases the value before
         * matching.
         */
        private val MAC_PATTERN = Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")

        private fun normalizeMac(value: String?): String? {
            val clean = value?.trim()?.uppercase() ?: return null
            return clean.takeIf { MAC_PATTERN.matches(it) }
        }

        // Picks the first usable hardware address, preferring en0, then other en* interfaces, then by name.
        fun hardwareMacAddress(): String {
            // If interface enumeration throws or nothing qualifies, the fallback is returned. With
            // only en1 and eth0 up, en1 sorts first with rank 1.
            return runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { !it.isLoopback && it.isUp && it.hardwareAddress?.isNotEmpty() == true }
                    .sortedWith(
                        compareBy<NetworkInterface> { if (it.name == "en0") 0 else if (it.name.startsWith("en")) 1 else 2 }
                            .thenBy { it.name }
                    )
                    .firstNotNullOfOrNull { network ->
                        network.hardwareAddress
                            ?.joinToString(":") { "%02X".format(it.toInt() and 0xff) }
                            ?.takeIf { it != "00:00:00:00:00:00" }
                    }
            }.getOrNull()
                ?: LOCALLY_ADMINISTERED_FINGERPRINT_MAC
        }

        private const val SERVICE = "tv.dorbeza.player"
        private const val ACCOUNT = "device-identity-secret-v1"
    }
}
