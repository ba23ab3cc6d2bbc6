/*
 * Holds the settings for one NAS recording destination, SMB or NFS, and derives from them a
 * validity check and a display URI. An instance is valid only when both host and share contain
 * non-blank text.
 */
package com.dorbeza.player.data.recording

data class NasShareConfig(
    val protocol: NasProtocol = NasProtocol.SMB,
    val host: String = "",
    val port: Int? = null,
    val share: String = "",
    val folder: String = "",
    val username: String = "",
    val password: String = "",
    val domain: String = "",
    val uid: Int = 1000,
    val gid: Int = 1000,
) {
    val isValid: Boolean get() = host.isNotBlank() && share.isNotBlank()

    val destinationUri: String
        get() = when (protocol) {
            NasProtocol.SMB -> buildString {
                append("smb://")
                append(host.trim())
                if (port != null) append(":$port")
                append("/").append(share.trim('/'))
                append("/").append(folder.trim('/'))
            }.trimEnd('/')
            NasProtocol.NFS -> buildString {
                append("nfs://")
                append(host.trim())
                append("/").append(share.trim('/'))
                append("/").append(folder.trim('/'))
            }.trimEnd('/')
        }
}
