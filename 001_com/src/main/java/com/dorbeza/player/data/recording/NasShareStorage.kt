package com.dorbeza.player.data.recording

import jcifs.util.Crypto
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun initializeSmbCryptoSupport() {
    SmbCryptoProvider.ensureInstalled()
    // Installs the provider first, then runs MD4 once on empty input.
    Crypto.getMD4().digest(ByteArray(0))

    // Exercises the provider's AES-CMAC Mac once with an all-zero key labelled "HMAC".
    val key = SecretKeySpec(ByteArray(16), "HMAC")
    Mac.getInstance("AESCMAC", Crypto.getProvider()).apply {
        init(key)
        doFinal(ByteArray(0))
    }
}
