/*
 * Installs the jcifs crypto provider at most once, and @Synchronized stops concurrent callers from
 * both installing it.
 */
package com.dorbeza.player.data.recording

import jcifs.util.Crypto

internal object SmbCryptoProvider {
    private var installed = false

    @Synchronized
    fun ensureInstalled() {
        if (!installed) {
            Crypto.initProvider(DorbeZaCryptoProvider())
            installed = true
        }
    }
}
