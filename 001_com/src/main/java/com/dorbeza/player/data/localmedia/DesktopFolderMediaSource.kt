/*
 * Exposes a local directory, given by the saved source's file URI, as a media source, doing all
 * disk work on the IO dispatcher. connect only checks that the root is a readable directory.
 * listFolder, openStream, metadata and thumbnails all go through resolve, so each lookup stays
 * under the root. Paths returned by listFolder feed back into openStream.
 */
package com.dorbeza.player.data.localmedia

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DesktopFolderMediaSource(
    private val source: SavedMediaSource
) : MediaSource {

    /**
     * Rebuilt on each access from the stored URI; File(URI) throws unless it is an absolute,
     * hierarchical file: URI.
     */
    private val root: File
        get() = File(URI(source.treeUri))

    override suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            // A failing require becomes a failed Result rather than a thrown exception.
            require(root.isDirectory && root.canRead()) { "Folder permission is unavailable" }
        }
    }

    override suspend fun listFolder(path: String): List<LocalMediaItem> = withContext(Dispatchers.IO) {
        val folder = resolve(path)
        require(folder.isDirectory && folder.canRead()) { "Folder is unavailable" }
        // listFiles returns null on an I/O error, which here yields an empty list; hidden
        // dot-files and entries of unknown type are dropped.
        folder.listFiles().orEmpty().mapNotNull { child ->
            if (child.name.startsWith('.')) return@mapNotNull null
            val type = if (child.isDirectory) MediaType.FOLDER else mediaType(child.name, null)
            if (type == MediaType.UNKNOWN) return@mapNotNull null
            LocalMediaItem(
                id = child.toURI().toString(),
                sourceId = source.id,
                path = joinPath(path, child.name),
                name = child.name,
                mediaType = type,
                size = child.takeIf { it.isFile }?.length(),
                modifiedAt = child.lastModified().takeIf { it > 0L },
                // file:///path, the form VLC reads (File.toURI gives file:/path).
                streamUri = child.takeIf { it.isFile }?.toPath()?.toUri()?.toString()
            )
        }
    }

    override suspend fun openStream(item: LocalMediaItem): InputStream = withContext(Dispatchers.IO) {
        FileInputStream(resolve(item.path))
    }

    override suspend fun getMetadata(item: LocalMediaItem): LocalMediaMetadata = withContext(Dispatchers.IO) {
        imageMetadata { openStream(item) }
    }

    override suspend fun getThumbnail(item: LocalMediaItem, maxSize: Int): ImageData? = withContext(Dispatchers.IO) {
        thumbnail({ openStream(item) }, maxSize)
    }

    override suspend fun disconnect() = Unit

    // Resolves a relative path under the root and rejects anything that escapes it.
    private fun resolve(path: String): File {
        val clean = path.trim('/').split('/').filter { it.isNotBlank() }
        // canonicalFile collapses '..' segments and follows symlinks, so "a/../../x" resolves
        // above the root and fails the check below.
        val resolved = clean.fold(root) { parent, name -> File(parent, name) }.canonicalFile
        require(resolved.toPath().startsWith(root.canonicalFile.toPath())) { "Invalid folder path" }
        return resolved
    }
}
