/*
 * Lists the network share protocols for NAS access: SMB and NFS.
 */
package com.dorbeza.player.data.recording

enum class NasProtocol {
    SMB,
    NFS,
}
