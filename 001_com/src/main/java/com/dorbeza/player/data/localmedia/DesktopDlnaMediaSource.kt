/*
 * Browses a DLNA/UPnP ContentDirectory server over SOAP and maps its entries to LocalMediaItem for
 * the MediaSource interface. listFolder posts a Browse request for an object ID to source.host,
 * pulls out the DIDL-Lite document embedded in the Result element, and turns containers into
 * folders and image or video items into media entries. Each item's path holds the server object
 * ID, which a caller can pass back to listFolder to go one level deeper. getMetadata and
 * getThumbnail both read through openStream, which fetches streamUri directly. No connection state
 * is kept, so disconnect does nothing.
 */
package com.dorbeza.player.data.localmedia

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

class DesktopDlnaMediaSource(private val source: SavedMediaSource) : MediaSource {

    override suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        // The only check is that the host starts with "http"; a failed require becomes a failed
        // Result rather than a thrown exception.
        runCatching { require(source.host.startsWith("http")) { "No DLNA server selected" } }
    }

    override suspend fun listFolder(path: String): List<LocalMediaItem> = withContext(Dispatchers.IO) {
        // A blank path becomes "0", the root object ID in ContentDirectory.
        val objectId = path.ifBlank { "0" }
        // ContentDirectory Browse request for the direct children of the object
        val soap = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:Browse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1"><ObjectID>${xmlEscape(objectId)}</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>"""
        val connection = (URL(source.host).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"")
        }
        // Kotlin's toByteArray defaults to UTF-8, matching the charset in the Content-Type header.
        connection.outputStream.use { it.write(soap.toByteArray()) }
        val soapDocument = connection.inputStream.use(::parseXml)
        // Result carries the DIDL-Lite listing as escaped text, so it needs the second parse
        // below; "*" matches the element in any namespace.
        val resultXml = soapDocument.getElementsByTagNameNS("*", "Result").item(0)?.textContent.orEmpty()
        if (resultXml.isBlank()) return@withContext emptyList()
        val didl = parseXml(resultXml.toByteArray().inputStream())
        // Containers are added before items, so folders come first in the returned list.
        buildList {
            val containers = didl.getElementsByTagNameNS("*", "container")
            for (i in 0 until containers.length) this += containers.item(i)
            val items = didl.getElementsByTagNameNS("*", "item")
            for (i in 0 until items.length) this += items.item(i)
        }.mapNotNull { node ->
            val element = node as? Element ?: return@mapNotNull null
            val id = element.getAttribute("id").ifBlank { return@mapNotNull null }
            val title = element.getElementsByTagNameNS("*", "title").item(0)
                ?.textContent
                ?.trim()
                .orEmpty()
                .ifBlank { "Untitled" }
            val upnpClass = element.getElementsByTagNameNS("*", "class").item(0)?.textContent.orEmpty()
            val res = element.getElementsByTagNameNS("*", "res").item(0) as? Element
            val protocolInfo = res?.getAttribute("protocolInfo")
            // protocolInfo has the form protocol:network:format:extra, so "http-get:*:video/mp4:*"
            // gives "video/mp4" at index 2.
            val mime = protocolInfo?.split(':')?.getOrNull(2)
            // A container is always a folder; image is checked before video, and anything else is
            // dropped below.
            val type = when {
                element.localName == "container" -> MediaType.FOLDER
                upnpClass.contains("imageItem", ignoreCase = true) || mime?.startsWith("image/") == true -> MediaType.PHOTO
                upnpClass.contains("videoItem", ignoreCase = true) || mime?.startsWith("video/") == true -> MediaType.VIDEO
                else -> MediaType.UNKNOWN
            }
            if (type == MediaType.UNKNOWN) return@mapNotNull null
            // The source ID prefix keeps item IDs distinct across sources, while path keeps the
            // raw object ID for browsing.
            LocalMediaItem(
                id = "${source.id}:$id",
                sourceId = source.id,
                path = id,
                name = title,
                mediaType = type,
                mimeType = mime,
                size = res?.getAttribute("size")?.toLongOrNull(),
                streamUri = res?.textContent?.trim()
            )
        }
    }

    override suspend fun openStream(item: LocalMediaItem): InputStream = URL(item.streamUri).openStream()

    override suspend fun getMetadata(item: LocalMediaItem): LocalMediaMetadata = withContext(Dispatchers.IO) {
        imageMetadata { openStream(item) }
    }

    override suspend fun getThumbnail(item: LocalMediaItem, maxSize: Int): ImageData? = withContext(Dispatchers.IO) {
        thumbnail({ openStream(item) }, maxSize)
    }

    override suspend fun disconnect() = Unit
}
