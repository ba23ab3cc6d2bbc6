/*
 * Presents an SMB share as a media source through jcifs. A fresh CIFS context with NTLM
 * credentials is built for each connect, listing and stream open, then closed when that work ends.
 * listFolder turns the visible children of a folder into LocalMediaItem entries. openStream hands
 * back a stream whose close releases the remote file and its context. Metadata and thumbnails both
 * read through openStream, so no connection outlives a call, and disconnect has nothing to
 * release.
 */
package com.dorbeza.player.data.localmedia

import java.io.FilterInputStream
import java.io.InputStream
import java.net.URI
import java.util.Properties

import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DesktopSmbMediaSource(private val source: SavedMediaSource) : MediaSource {
    override suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val ctx = context()
            try {
                val root = SmbFile(smbUrl(source.startPath, directory = true), ctx)
                // use closes the folder handle before the finally block closes the context that
                // owns it.
                root.use { require(it.exists() && it.isDirectory) { "Unable to open NAS folder" } }
            } finally {
                ctx.close()
            }
        }
    }

    override suspend fun listFolder(path: String): List<LocalMediaItem> = withContext(Dispatchers.IO) {
        val ctx = context()
        try {
            val folder = SmbFile(smbUrl(path, directory = true), ctx)
            folder.use { dir ->
                require(dir.exists() && dir.isDirectory) { "Unable to open NAS folder" }
                // Each child is closed by use once its fields are read, so every property must be
                // read inside this block.
                dir.listFiles().mapNotNull { child ->
                    child.use { file ->
                        val name = file.name.trimEnd('/')
                        // Drops names that are blank after trimming the trailing slash, and hidden
                        // entries such as ".snapshot".
                        if (name.isBlank() || name.startsWith('.')) return@mapNotNull null
                        val childPath = joinPath(path, name)
                        val type = if (file.isDirectory) MediaType.FOLDER else mediaType(name, file.contentType)
                        // Files whose type cannot be classified are left out of the listing, while
                        // folders are always kept.
                        if (type == MediaType.UNKNOWN) return@mapNotNull null
                        // Folders get no size and no stream URI. A file's URI uses the dorbeza-smb
                        // scheme with the source id as authority, and toASCIIString
                        // percent-encodes non-ASCII path characters.
                        LocalMediaItem(
                            id = "${source.id}:$childPath",
                            sourceId = source.id,
                            path = childPath,
                            name = name,
                            mediaType = type,
                            mimeType = file.contentType,
                            size = if (file.isDirectory) null else file.length(),
                            modifiedAt = file.lastModified(),
                            streamUri = if (file.isDirectory) null else URI("dorbeza-smb", source.id, "/$childPath", null).toASCIIString()
                        )
                    }
                }
            }
        } finally {
            ctx.close()
        }
    }

    override suspend fun openStream(item: LocalMediaItem): java.io.InputStream = withContext(Dispatchers.IO) {
        val ctx = context()
        val file = SmbFile(smbUrl(item.path, directory = false), ctx)
        // If opening fails, nothing will ever close the wrapper, so the file and context are
        // released here before rethrowing.
        val input = try {
            SmbFileInputStream(file)
        } catch (t: Throwable) {
            file.close(); ctx.close(); throw t
        }
        // Closing the stream also releases the file handle and the SMB context.
        object : java.io.FilterInputStream(input) {
            override fun close() {
                // The nested finally blocks still close the context when closing the stream or
                // file throws.
                try { super.close() } finally { try { file.close() } finally { ctx.close() } }
            }
        }
    }

    override suspend fun getMetadata(item: LocalMediaItem): LocalMediaMetadata = withContext(Dispatchers.IO) {
        imageMetadata { openStream(item) }
    }

    override suspend fun getThumbnail(item: LocalMediaItem, maxSize: Int): ImageData? = withContext(Dispatchers.IO) {
        thumbnail({ openStream(item) }, maxSize)
    }

    override suspend fun disconnect() = Unit

    private fun context(): CIFSContext {
        val props = java.util.Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "SMB202")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
            setProperty("jcifs.smb.client.responseTimeout", "15000")
            setProperty("jcifs.smb.client.soTimeout", "20000")
            setProperty("jcifs.smb.client.connTimeout", "10000")
        }
        val base = BaseContext(PropertyConfiguration(props))
        // A source with no stored password authenticates with an empty one.
        val auth = NtlmPasswordAuthenticator(source.domain, source.username, LocalMediaCredentials.get(source.id).orEmpty())
        return base.withCredentials(auth)
    }

    private fun smbUrl(path: String, directory: Boolean): String {
        val rel = path.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        val url = "smb://${source.host.trim()}/${source.share.trim('/')}/$rel"
        return if (directory) url else url.trimEnd('/')
    }
}
