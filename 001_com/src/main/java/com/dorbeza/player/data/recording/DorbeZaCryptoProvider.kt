/*
 * Builds a JCA provider that copies every entry of the "BC" provider, when one is installed, and
 * then registers the MD4 digest and AES-CMAC Mac classes with their aliases.
 */
package com.dorbeza.player.data.recording

import java.security.Provider
import java.security.Security

internal class DorbeZaCryptoProvider : Provider(
    "DorbeZaCrypto",
    1.0,
    "Android-compatible crypto provider for DorbeZa SMB authentication",
) {
    init {
        // Copy the BouncyCastle registrations, then add MD4 and AES-CMAC on top.
        Security.getProvider("BC")?.entries?.forEach { entry ->
            put(entry.key, entry.value)
        }
        // These puts come after the copy, so they replace any same-named BC entries.
        put("MessageDigest.MD4", DorbeZaMd4Digest::class.java.name)
        put("Alg.Alias.MessageDigest.1.2.840.113549.2.4", "MD4")
        put("Mac.AESCMAC", DorbeZaAesCmac::class.java.name)
        put("Alg.Alias.Mac.AES-CMAC", "AESCMAC")
    }
}
