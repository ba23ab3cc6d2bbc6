/*
 * Reads, lists, creates and probes files on an SMB or NFS share described by one NasShareConfig,
 * using jcifs for SMB and an NFSv3 client for NFS. All public methods of NasShareStorage except
 * availableSpace call requireConfig first and then branch on the protocol. SMB calls build a fresh
 * CIFSContext and close it before returning, except where the returned reader or target takes
 * ownership of it. NFS calls construct a new Nfs3 client each time. Paths passed in are relative
 * to the share or export root and are normalised by join, smbUrl and nfsPath.
 */
package com.dorbeza.player.data.recording

import jcifs.util.Crypto
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import com.emc.ecs.nfsclient.nfs.io.Nfs3File
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3
import java.net.URI
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileOutputStream
import jcifs.smb.SmbRandomAccessFile

/**
 * Installs the SMB crypto provider and runs an MD4 digest once, so a missing algorithm throws here
 * rather than during a later SMB call.
 */
fun initializeSmbCryptoSupport() {
    SmbCryptoProvider.ensureInstalled()
    Crypto.getMD4().digest(ByteArray(0))

    // Exercises the provider's AES-CMAC Mac once with an all-zero key labelled "HMAC".
    val key = SecretKeySpec(ByteArray(16), "HMAC")
    Mac.getInstance("AESCMAC", Crypto.getProvider()).apply {
        init(key)
        doFinal(ByteArray(0))
    }
}

class NasShareStorage(private val config: NasShareConfig) {
    fun openRecording(uri: String): NasRecordingReader {
        requireConfig()
        // The "+" is escaped first so URLDecoder keeps it rather than turning it into a space.
        // Spaces are then re-encoded so URI accepts them. For example, "a%20b+c.ts" becomes "a
        // b+c.ts" and then "a%20b+c.ts".
        val decoded = runCatching { URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8") }.getOrDefault(uri).replace(" ", "%20")
        // If the decoded text does not parse, the raw uri is tried. If neither parses, an
        // IllegalStateException is thrown.
        val parsed = runCatching { URI(decoded) }.getOrNull() ?: runCatching { URI(uri) }.getOrNull()
            ?: error("Invalid recording URI: $uri")
        // When URI yields no host, the text between "://" and the first "/" or ":" is used
        // instead.
        val uriHost = parsed.host ?: uri.substringAfter("://").substringBefore("/").substringBefore(":")
        // Only the host is compared, case-insensitively. The scheme and port of the URI are not
        // checked against the config.
        require(uriHost.equals(config.host.trim(), ignoreCase = true)) { "Recording is on a different NAS ($uriHost vs ${config.host})" }
        return when (config.protocol) {
            NasProtocol.SMB -> {
                val context = smbContext()
                // Makes the path relative to the share. With share "rec", "/rec/tv/a.ts" becomes
                // "tv/a.ts".
                val path = parsed.path.orEmpty().removePrefix("/${config.share.trim('/')}/")
                val finalUrl = smbUrl(path, directory = false)
                val finalFile = SmbFile(finalUrl, context)
                // "tv/a.ts" maps to "tv/a.part.ts". A request that already names "a.part.ts" maps
                // to the same name.
                val partialFile = SmbFile(finalUrl.removeSuffix(".ts").removeSuffix(".part") + ".part.ts", context)
                // Prefer the requested file; fall back to an older ".part.ts" file if only that one has data
                val file = when {
                    // An exception from exists or length counts as false. The handle that is not
                    // chosen is closed so that only one stays open.
                    runCatching { finalFile.exists() && finalFile.length() > 0L }.getOrDefault(false) -> {
                        partialFile.close()
                        finalFile
                    }
                    runCatching { partialFile.exists() && partialFile.length() > 0L }.getOrDefault(false) -> {
                        println("DorbeZaDVR: using legacy SMB part file for playback")
                        finalFile.close()
                        partialFile
                    }
                    else -> {
                        partialFile.close()
                        finalFile
                    }
                }
                // The length is captured once. Reads are clamped to it even if the file keeps
                // growing.
                val fileLength = runCatching { file.length() }.getOrDefault(0L)
                if (fileLength <= 0L) {
                    // The file is closed before the context, and the context is closed even if
                    // closing the file throws.
                    try { file.close() } finally { context.close() }
                    error("The recording file on NAS is missing or empty.")
                }
                // If the random-access handle cannot be opened, both the file and the context are
                // released before the exception is rethrown.
                val random = try {
                    SmbRandomAccessFile(file, "r")
                } catch (e: Exception) {
                    try { file.close() } finally { context.close() }
                    throw e
                }
                // The reader owns random, file and context from here on. Its close releases them
                // in that order, and each step still runs if an earlier one throws.
                object : NasRecordingReader {
                    override val length: Long = fileLength
                    /**
                     * The seek and the read share one handle position, so concurrent calls must
                     * not interleave.
                     */
                    @Synchronized
                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int {
                        if (position >= length) return -1
                        random.seek(position)
                        // With length 100, position 90 and count 32, at most 10 bytes are
                        // requested.
                        return random.read(buffer, offset, minOf(count.toLong(), length - position).toInt())
                    }
                    override fun close() {
                        try { random.close() } finally { try { file.close() } finally { context.close() } }
                    }
                }
            }
            NasProtocol.NFS -> {
                // With share "/export/rec", the path "/export/rec/tv/a.ts" becomes "tv/a.ts",
                // which is relative to the mounted export.
                val exportPrefix = config.share.trim('/')
                val requestedPath = (parsed.path ?: "").trim('/')
                    .removePrefix(exportPrefix)
                    .trim('/')
                val client = nfsClient()
                val finalFile = Nfs3File(client, "/$requestedPath")
                // Uses the same ".part.ts" naming as the SMB branch. An exception from exists or
                // lengthEx counts as false when choosing between the two files.
                val partialFile = Nfs3File(client, "/" + requestedPath.removeSuffix(".ts").removeSuffix(".part") + ".part.ts")
                val file = when {
                    runCatching { finalFile.exists() && finalFile.lengthEx() > 0L }.getOrDefault(false) -> finalFile
                    runCatching { partialFile.exists() && partialFile.lengthEx() > 0L }.getOrDefault(false) -> {
                        println("DorbeZaDVR: using legacy NFS part file for playback")
                        partialFile
                    }
                    else -> finalFile
                }
                val fileLength = runCatching { file.lengthEx() }.getOrDefault(0L)
                // Unlike the SMB branch, this throws IllegalArgumentException, and there is no
                // context to close.
                require(fileLength > 0L) { "The recording file on NAS is missing or empty." }
                object : NasRecordingReader {
                    override val length: Long = fileLength
                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int {
                        if (position >= length) return -1
                        // The position is passed with each read, so there is no seek state to
                        // guard, unlike in the SMB reader.
                        return file.read(position, minOf(count.toLong(), length - position).toInt(), buffer, offset).bytesRead
                    }
                    override fun close() = Unit
                }
            }
        }
    }

    fun listFolders(path: String): List<NasFolderEntry> {
        requireConfig()
        return when (config.protocol) {
            // The directory URL keeps its trailing slash. Each child handle is closed after it is
            // checked, and non-directories map to null and are dropped.
            NasProtocol.SMB -> withSmbContext { context ->
                SmbFile(smbUrl(path, directory = true), context).use { directory ->
                    if (!directory.exists() || !directory.isDirectory) error("The SMB folder does not exist")
                    directory.listFiles().mapNotNull { child ->
                        child.use {
                            if (!it.isDirectory) return@use null
                            // The name is trimmed of its trailing slash, and the returned path is
                            // relative to the share, for example "tv" under "" gives "tv".
                            NasFolderEntry(it.name.trimEnd('/'), join(path, it.name))
                        }
                    }.sortedBy { it.name.lowercase() }
                }
            }
            // In both branches the result is sorted by lowercase name, so ordering ignores case.
            NasProtocol.NFS -> {
                val directory = Nfs3File(nfsClient(), nfsPath(path))
                if (!directory.exists() || !directory.isDirectory) error("The NFS folder does not exist")
                directory.listFiles().filter { it.isDirectory }
                    .map { NasFolderEntry(it.name, join(path, it.name)) }
                    .sortedBy { it.name.lowercase() }
            }
        }
    }

    fun createFolder(parentPath: String, name: String) {
        requireConfig()
        val cleanName = name.trim()
        // The name is trimmed first, so "  tv  " is accepted as "tv". Blank names, "." and "..",
        // and names containing "/" or "\\" are rejected with IllegalArgumentException.
        require(cleanName.isNotBlank() && cleanName != "." && cleanName != ".." && '/' !in cleanName && '\\' !in cleanName) { "Enter a valid folder name" }
        val childPath = join(parentPath, cleanName)
        when (config.protocol) {
            NasProtocol.SMB -> withSmbContext { context ->
                SmbFile(smbUrl(childPath, directory = true), context).use { child ->
                    if (child.exists()) error("That folder already exists")
                    child.mkdir()
                }
            }
            NasProtocol.NFS -> {
                val child = Nfs3File(nfsClient(), nfsPath(childPath))
                if (child.exists()) error("That folder already exists")
                child.mkdir()
            }
        }
    }

    fun verifyWritable(folder: String) {
        requireConfig()
        // A random UUID gives each probe a distinct name inside the folder.
        val probeName = ".dorbeza-write-test-${UUID.randomUUID()}.tmp"
        when (config.protocol) {
            NasProtocol.SMB -> withSmbContext { context ->
                SmbFile(smbUrl(join(folder, probeName), directory = false), context).use { probe ->
                    try {
                        // Writes one byte, reads it back and checks its value. The finally block
                        // removes the probe even when the write or read fails.
                        SmbFileOutputStream(probe).use { it.write(0x43) }
                        SmbRandomAccessFile(probe, "r").use { if (it.read() != 0x43) error("NAS read test failed") }
                    } finally {
                        if (probe.exists()) probe.delete()
                    }
                    // A probe that still exists after the delete means the share did not allow
                    // deletion.
                    if (probe.exists()) error("NAS delete test failed")
                }
            }
            NasProtocol.NFS -> {
                val probe = Nfs3File(nfsClient(), nfsPath(join(folder, probeName)))
                try {
                    NfsFileOutputStream(probe).use { it.write(0x43) }
                    val readback = ByteArray(1)
                    val read = probe.read(0L, 1, readback, 0)
                    // The check fails if fewer than one byte comes back or if the byte differs.
                    if (read.bytesRead != 1 || readback[0] != 0x43.toByte()) error("NAS read test failed")
                } finally {
                    if (probe.exists()) probe.delete()
                }
                if (probe.exists()) error("NAS delete test failed")
            }
        }
    }

    /**
     * Queries free space of config.folder rather than of a parameter. Any SMB failure gives null,
     * and NFS always gives null.
     */
    fun availableSpace(): Long? = when (config.protocol) {
        NasProtocol.SMB -> runCatching {
            withSmbContext { context ->
                SmbFile(smbUrl(config.folder, directory = true), context).use { it.diskFreeSpace }
            }
        }.getOrNull()
        NasProtocol.NFS -> null
    }

    fun createRecording(folder: String, baseName: String): NasRecordingTarget {
        requireConfig()
        return when (config.protocol) {
            NasProtocol.SMB -> {
                // Once the stream is open, this context outlives the call and only the target's
                // completion callback closes it.
                val context = smbContext()
                // Opened with append false, so an existing file of the same name is written from
                // the start.
                val file = SmbFile(smbUrl(join(folder, "$baseName.ts"), directory = false), context)
                val stream = try {
                    SmbFileOutputStream(file, false)
                } catch (e: Exception) {
                    try { file.close() } finally { context.close() }
                    throw e
                }
                // The returned string is the jcifs file URL. On failure the callback deletes the
                // file, and in every case it then closes the file and the context.
                NasRecordingTarget(stream, file.url.toString()) { success ->
                    try { if (!success && file.exists()) file.delete() } finally { file.close(); context.close() }
                }
            }
            NasProtocol.NFS -> {
                val payloadFile = Nfs3File(nfsClient(), nfsPath(join(folder, "$baseName.ts")))
                // If this constructor throws, no handle has been opened that needs releasing.
                val stream = NfsFileOutputStream(payloadFile, 0L, 1)
                // The URI is built from the configured destination plus baseName. An unsuccessful
                // completion deletes the payload file.
                NasRecordingTarget(stream, "${config.destinationUri.trimEnd('/')}/$baseName.ts") { success ->
                    if (!success && payloadFile.exists()) payloadFile.delete()
                }
            }
        }
    }

    private fun requireConfig() {
        // The message names "share" for SMB and "export" for NFS.
        require(config.isValid) { "Enter the NAS address and " + if (config.protocol == NasProtocol.SMB) "share" else "export" }
    }

    /**
     * Builds a new context on every call, limited to SMB 2.0.2 through 3.1.1 with timeouts in
     * milliseconds. The caller owns the context and must close it.
     */
    private fun smbContext(): CIFSContext {
        SmbCryptoProvider.ensureInstalled()
        val properties = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "SMB202")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
            setProperty("jcifs.smb.client.responseTimeout", "15000")
            setProperty("jcifs.smb.client.soTimeout", "20000")
        }
        return BaseContext(PropertyConfiguration(properties))
            .withCredentials(NtlmPasswordAuthenticator(config.domain, config.username, config.password))
    }

    private fun <T> withSmbContext(block: (CIFSContext) -> T): T {
        val context = smbContext()
        // The context is closed even when block throws.
        return try { block(context) } finally { context.close() }
    }

    private fun smbUrl(path: String, directory: Boolean): String {
        val portText = config.port?.let { ":$it" }.orEmpty()
        val relative = path.trim('/').takeIf(String::isNotEmpty)?.let { "$it/" }.orEmpty()
        val url = "smb://${config.host.trim()}$portText/${config.share.trim('/')}/$relative"
        return if (directory) url else url.trimEnd('/')
    }

    private fun nfsClient(): Nfs3 = Nfs3("${config.host.trim()}:/${config.share.trim('/')}", config.uid, config.gid, 3)
    /**
     * "tv/" gives "/tv", and an empty path gives "/".
     */
    private fun nfsPath(path: String): String = ("/${path.trim('/')}").ifBlank { "/" }
    /**
     * Blank parts are dropped, so join("/tv/", "a.ts") gives "tv/a.ts" and join("", "a.ts") gives
     * "a.ts".
     */
    private fun join(parent: String, child: String): String = listOf(parent.trim('/'), child.trim('/'))
        .filter(String::isNotBlank).joinToString("/")
}
