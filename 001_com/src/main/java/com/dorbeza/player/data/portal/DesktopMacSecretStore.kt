/*
 * Stores small string secrets as files in a fixed directory under the user's home and reads them
 * back trimmed. Each write goes through a temporary file in the same directory, and it tries to
 * restrict the directory and file to the owner where POSIX permissions work. Separately, it reads
 * one keyring entry on a daemon thread and gives up after a bounded wait. Nothing is kept in
 * memory between calls.
 */
package com.dorbeza.player.data.portal

import com.github.javakeyring.Keyring
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object DesktopMacSecretStore {
    /**
     * Longest wait, in seconds, for the keyring lookup; a lookup still running after this yields
     * null.
     */
    private const val KEYCHAIN_TIMEOUT_SECONDS = 2L
    private val DIRECTORY_PERMISSIONS = setOf(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_EXECUTE,
    )
    private val FILE_PERMISSIONS = setOf(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE,
    )

    fun isMacOs(): Boolean = System.getProperty("os.name")
        .lowercase(Locale.ROOT)
        .startsWith("mac")

    /**
     * Null covers a missing file, a read failure and whitespace-only content alike, because
     * runCatching swallows every exception.
     */
    fun read(fileName: String): String? = runCatching {
        Files.readString(path(fileName)).trim().takeIf(String::isNotBlank)
    }.getOrNull()

    fun write(fileName: String, value: String) {
        val target = path(fileName)
        Files.createDirectories(target.parent)
        setPermissions(target.parent, DIRECTORY_PERMISSIONS)
        // Creating the temporary file beside the target keeps the later move on one file system.
        val temporary = Files.createTempFile(target.parent, ".$fileName-", ".tmp")
        try {
            Files.writeString(temporary, value)
            setPermissions(temporary, FILE_PERMISSIONS)
            try {
                // An atomic replace lets readers see only the old or the new whole content; the
                // plain move is the fallback where that is unsupported.
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
            setPermissions(target, FILE_PERMISSIONS)
        } finally {
            // After a successful move the temporary path is gone, so this only removes leftovers
            // from a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    fun readKeychainWithTimeout(service: String, account: String): String? {
        // The daemon thread cannot keep the JVM alive if the keyring call hangs.
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "dorbeza-keychain-migration").apply { isDaemon = true }
        }
        return try {
            val task = executor.submit<String?> {
                runCatching {
                    Keyring.create().use { keyring -> keyring.getPassword(service, account) }
                }.getOrNull()
            }
            // A timeout, an interruption, a failure or a blank password all become null.
            runCatching { task.get(KEYCHAIN_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
                .getOrNull()
                ?.takeIf(String::isNotBlank)
        } finally {
            executor.shutdownNow()
        }
    }

    private fun path(fileName: String): Path =
        File(System.getProperty("user.home"), ".dorbeza/$fileName").toPath()

    /**
     * Errors such as a file system without POSIX attributes are ignored, so writes still succeed
     * there.
     */
    private fun setPermissions(path: Path, permissions: Set<PosixFilePermission>) {
        runCatching { Files.setPosixFilePermissions(path, permissions) }
    }
}
