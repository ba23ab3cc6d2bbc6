/*
 * Declares how to export a public key in base64, sign a challenge, and decrypt an assignment from
 * base64 parts.
 */
package com.dorbeza.player.data.portal

interface DeviceAssignmentCrypto {
    fun publicKeySpkiBase64(): String
    fun signChallengeBase64(challenge: String): String
    fun decryptAssignment(
        assignmentId: String,
        wrappedKeyBase64: String,
        ivBase64: String,
        ciphertextBase64: String,
    ): String
}
