/*
 * Chooses a media source implementation for each saved source type, finds DLNA media servers by
 * SSDP multicast, and turns stored media URIs into a location plus per-media options that VLC can
 * open. The image helpers read the EXIF orientation straight from JPEG bytes, apply it to the
 * decoded picture, and then either encode a scaled JPEG thumbnail or report the oriented size.
 * thumbnail and imageMetadata call their open supplier twice, once for the orientation and once to
 * decode, so each call must return a fresh stream. Small helpers sort files by MIME type or
 * extension, join paths, parse XML with DOCTYPE declarations refused, and escape XML text.
 */
package com.dorbeza.player.data.localmedia

import com.dorbeza.player.data.recording.NasShareConfigStore
import com.dorbeza.player.util.ServiceLocator
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The when has no else branch, so a new LocalMediaSourceType value must be mapped here before this
 * compiles.
 */
fun createMediaSource(source: SavedMediaSource): MediaSource = when (source.type) {
    LocalMediaSourceType.SMB -> DesktopSmbMediaSource(source)
    LocalMediaSourceType.USB -> DesktopFolderMediaSource(source)
    LocalMediaSourceType.DLNA -> DesktopDlnaMediaSource(source)
}

/**
 * Runs on the IO dispatcher because the socket and HTTP calls block. One M-SEARCH for
 * MediaServer:1 devices is sent, replies are gathered for three seconds, and then each advertised
 * description is fetched.
 */
suspend fun discoverDlnaMediaServers(): List<SavedMediaSource> = withContext(Dispatchers.IO) {
    val request = (
        "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 2\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n"
        ).toByteArray()
    // A linked set keeps the first-seen order and drops a location when a server answers more than
    // once.
    val locations = linkedSetOf<String>()
    DatagramSocket().use { socket ->
        socket.soTimeout = 700
        socket.send(DatagramPacket(request, request.size, InetAddress.getByName("239.255.255.250"), 1900))
        val deadline = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < deadline) {
            runCatching {
                val buffer = ByteArray(8192)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                String(packet.data, 0, packet.length).lineSequence()
                    .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()
                    ?.let(locations::add)
            }
        }
    }
    // Any failure for one location, such as a timeout, bad XML or no ContentDirectory, drops only
    // that server through getOrNull.
    locations.mapNotNull { location ->
        runCatching {
            val description = URL(location).openConnection().apply {
                connectTimeout = 4_000
                readTimeout = 5_000
            }.getInputStream().use { parseXml(it) }
            // The "*" namespace matches elements in any namespace; this depends on parseXml being
            // namespace aware.
            val name = description.getElementsByTagNameNS("*", "friendlyName").item(0)?.textContent
                ?.trim().orEmpty().ifBlank { "DLNA Media Server" }
            val services = description.getElementsByTagNameNS("*", "service")
            var controlUrl = ""
            // There is no break, so when several ContentDirectory services are listed, the last
            // one wins.
            for (index in 0 until services.length) {
                val service = services.item(index) as? Element ?: continue
                val type = service.getElementsByTagNameNS("*", "serviceType").item(0)?.textContent.orEmpty()
                if (type.contains("ContentDirectory")) {
                    controlUrl = service.getElementsByTagNameNS("*", "controlURL").item(0)?.textContent.orEmpty()
                }
            }
            // require throws IllegalArgumentException, which runCatching catches, so a device with
            // no control URL is skipped.
            require(controlUrl.isNotBlank())
            SavedMediaSource(
                id = LocalMediaRepository.newId(),
                name = name,
                type = LocalMediaSourceType.DLNA,
                host = URL(URL(location), controlUrl).toString(),
                share = "0",
            )
        }.getOrNull()
    }.distinctBy(SavedMediaSource::host)
}

fun resolveDesktopMediaPlayback(uri: String): DesktopMediaPlayback {
    // A recording saved on the NAS share (SMB) is played from there, signed in as the share's user.
    val nas = NasShareConfigStore.load(ServiceLocator.appSettings)
    if (nas.host.isNotBlank() && uri.contains(Regex("^smb://${Regex.escape(nas.host.trim())}[:/]", RegexOption.IGNORE_CASE))) {
        return DesktopMediaPlayback(uri, smbOptions(nas.username, nas.password, nas.domain))
    }
    // A string that does not parse as a URI is passed on unchanged, with no options.
    val parsed = runCatching { URI(uri) }.getOrNull() ?: return DesktopMediaPlayback(uri)
    if (parsed.scheme.equals("jar", ignoreCase = true)) {
        // VLC cannot read `jar:` URIs, so bundled media is copied to a cached temporary file first.
        val localFile = materializeBundledMedia(uri)
        return DesktopMediaPlayback(localFile.toPath().toUri().toASCIIString())
    }
    // A file URI as File.toURI writes it ("file:/path") is no location to VLC: it needs "file:///path".
    if (parsed.scheme.equals("file", ignoreCase = true)) return DesktopMediaPlayback(Paths.get(parsed).toUri().toASCIIString())
    // Any other scheme, such as http or a plain smb URI for a different host, goes to VLC as it
    // is.
    if (parsed.scheme != "dorbeza-smb") return DesktopMediaPlayback(uri)

    val repository = LocalMediaRepository(ServiceLocator.appSettings)
    // For dorbeza-smb URIs the host part holds the saved source id. A missing source throws.
    val source = repository.source(parsed.host)
        ?: error("Saved NAS source not found")
    val vlcUri = URI("smb", null, source.host.trim(), -1,
        "/" + source.share.trim('/') + "/" + parsed.path.trim('/'), null, null).toASCIIString()
    // The password is not part of the saved source; it is looked up by the source id.
    return DesktopMediaPlayback(url = vlcUri, options = smbOptions(source.username, LocalMediaCredentials.get(source.id), source.domain))
}

/**
 * Blank values are left out, so VLC gets no empty credentials. The leading colon marks them as
 * options for this one media item.
 */
private fun smbOptions(username: String, password: String?, domain: String): List<String> = buildList {
    if (username.isNotBlank()) add(":smb-user=$username")
    password?.takeIf(String::isNotBlank)?.let { add(":smb-pwd=$it") }
    if (domain.isNotBlank()) add(":smb-domain=$domain")
}

private fun materializeBundledMedia(uri: String): File {
    // The cache file name is the last path segment with any query removed, so
    // ".../media/intro.mp4?x=1" gives "intro.mp4".
    val fileName = uri.substringBefore('?').substringAfterLast('/').ifBlank { "bundled-media.bin" }
    // Cache key derived from the hash of the URI string.
    val identity = uri.hashCode().toUInt().toString(16)
    val directory = File(System.getProperty("java.io.tmpdir"), "dorbeza-bundled-media")
    val destination = File(directory, "$identity-$fileName")
    // A non-empty cached file is reused as it is, with no new copy.
    if (destination.isFile && destination.length() > 0L) return destination
    Files.createDirectories(directory.toPath())

    // The leading dot and nanoTime keep concurrent copies apart, and the temporary file never
    // carries the cache name.
    val temporary = File(directory, ".${destination.name}.${System.nanoTime()}.tmp")
    try {
        URL(uri).openStream().use { input ->
            Files.copy(input, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Move the finished copy into place, atomically where possible, so a partial file
        // never appears under the cache name.
        runCatching {
            Files.move(
                temporary.toPath(), destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    } finally {
        // After a successful move this has nothing to delete; after a failed copy it removes the
        // partial file while the exception still propagates.
        runCatching { Files.deleteIfExists(temporary.toPath()) }
    }
    return destination
}

/**
 * Returns null when ImageIO has no reader for the format. The scale is capped at 1, so images are
 * never enlarged: 4000x3000 with maxSize 320 gives 0.08 and 320x240, and 5000x10 gives a height of
 * 0.4, which is raised to 1.
 */
internal suspend fun thumbnail(open: suspend () -> InputStream, maxSize: Int): ImageData? {
    val rotation = open().use { jpegOrientation(it) }
    val decoded = open().use(ImageIO::read) ?: return null
    val source = orient(decoded, rotation)
    val scale = minOf(1.0, maxSize.toDouble() / maxOf(source.width, source.height))
    val width = maxOf(1, (source.width * scale).toInt())
    val height = maxOf(1, (source.height * scale).toInt())
    // JPEG takes only 8-bit RGB as it is; an image with alpha or 16-bit samples is drawn into RGB too.
    val plainRgb = source.type == BufferedImage.TYPE_3BYTE_BGR || source.type == BufferedImage.TYPE_INT_RGB
    // The source is reused only when its size is unchanged and it is already 8-bit RGB; otherwise
    // it is redrawn bicubically into TYPE_INT_RGB.
    val scaled = if (width == source.width && height == source.height && plainRgb) source else
        BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().useGraphics { graphics ->
                graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC,
                )
                graphics.drawImage(source, 0, 0, width, height, null)
            }
        }
    val bytes = ByteArrayOutputStream().use { output ->
        ImageIO.write(scaled, "jpg", output)
        output.toByteArray()
    }
    // The identity checks make sure each distinct image is flushed exactly once.
    if (scaled !== source) scaled.flush()
    if (source !== decoded) source.flush()
    decoded.flush()
    return ImageData(bytes, width = width, height = height)
}

/**
 * The return inside runCatching leaves the function, because runCatching is inline. Any exception
 * yields empty metadata. For orientations 5 to 8 the sides swap, so a 4000x3000 image tagged 6
 * reports 3000x4000.
 */
internal suspend fun imageMetadata(open: suspend () -> InputStream): LocalMediaMetadata = runCatching {
    val rotation = open().use { jpegOrientation(it) }
    val image = open().use(ImageIO::read) ?: return LocalMediaMetadata()
    val rotated = rotation in 5..8
    LocalMediaMetadata(
        width = if (rotated) image.height else image.width,
        height = if (rotated) image.width else image.height,
    ).also { image.flush() }
}.getOrDefault(LocalMediaMetadata())

/**
 * The EXIF orientations 5 to 8 swap width and height. For case 6, rotating and then translating by
 * the source height maps (x, y) to (h - y, x), so the source's top-left corner lands at the
 * top-right: a quarter turn clockwise.
 */
private fun orient(source: BufferedImage, orientation: Int): BufferedImage {
    if (orientation == 1) return source
    val rotated = orientation in 5..8
    val width = if (rotated) source.height else source.width
    val height = if (rotated) source.width else source.height
    return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().useGraphics { graphics ->
            when (orientation) {
                2 -> {
                    graphics.translate(source.width, 0)
                    graphics.scale(-1.0, 1.0)
                }
                3 -> {
                    graphics.translate(source.width, source.height)
                    graphics.rotate(Math.PI)
                }
                4 -> {
                    graphics.translate(0, source.height)
                    graphics.scale(1.0, -1.0)
                }
                5 -> {
                    graphics.rotate(Math.PI / 2.0)
                    graphics.scale(1.0, -1.0)
                }
                6 -> {
                    graphics.translate(source.height, 0)
                    graphics.rotate(Math.PI / 2.0)
                }
                7 -> {
                    graphics.translate(source.height, source.width)
                    graphics.rotate(Math.PI / 2.0)
                    graphics.scale(-1.0, 1.0)
                }
                8 -> {
                    graphics.translate(0, source.width)
                    graphics.rotate(-Math.PI / 2.0)
                }
            }
            graphics.drawImage(source, 0, 0, null)
        }
    }
}

/**
 * The graphics context is disposed even when the drawing throws.
 */
private inline fun Graphics2D.useGraphics(block: (Graphics2D) -> Unit) {
    try {
        block(this)
    } finally {
        dispose()
    }
}

// Reads the EXIF orientation from the APP1 segment found in the first 256 KiB of a JPEG.
private fun jpegOrientation(input: InputStream): Int {
    // read may return fewer bytes than asked, so the loop keeps filling until the buffer is full
    // or the stream ends. An APP1 segment beyond the buffer leaves the orientation at 1.
    val bytes = ByteArray(256 * 1024)
    var count = 0
    while (count < bytes.size) {
        val read = input.read(bytes, count, bytes.size - count)
        if (read <= 0) break
        count += read
    }
    // Anything that does not start with the JPEG SOI marker FF D8 is treated as orientation 1,
    // which means unchanged.
    if (count < 4 || bytes.unsigned(0) != 0xFF || bytes.unsigned(1) != 0xD8) return 1
    var offset = 2
    while (offset + 4 <= count) {
        // Skips to the next 0xFF and then past any 0xFF fill bytes, so padding between segments is
        // tolerated.
        while (offset < count && bytes.unsigned(offset) != 0xFF) offset++
        while (offset < count && bytes.unsigned(offset) == 0xFF) offset++
        if (offset >= count) break
        val marker = bytes.unsigned(offset++)
        // EOI or SOS ends the header segments; the data after SOS has no length field to skip by.
        if (marker == 0xD9 || marker == 0xDA) break
        // TEM and RST markers stand alone and have no length field.
        if (marker == 0x01 || marker in 0xD0..0xD7) continue
        if (offset + 2 > count) break
        // The big-endian length counts its own two bytes, so offset plus length lands on the next
        // marker.
        val length = bytes.bigEndian16(offset)
        if (length < 2 || offset + length > count) break
        val data = offset + 2
        // The Exif identifier is six bytes, so the TIFF block starts at data+6 and is length-8
        // bytes long: length 256 gives 248. The minimum of 16 leaves room for the 8-byte TIFF
        // header.
        if (marker == 0xE1 && length >= 16 && String(bytes, data, 4) == "Exif") {
            // A malformed EXIF block returns null, and the scan goes on to later segments.
            tiffOrientation(bytes, data + 6, length - 8)?.let { return it }
        }
        offset += length
    }
    return 1
}

/**
 * "II" means little-endian and "MM" big-endian, followed by magic 42 and the IFD0 offset from the
 * TIFF start. Each 12-byte entry holds tag, type, count and value. Tag 274 with type 3 (SHORT)
 * keeps its value in the first two value bytes, at entry+8.
 */
private fun tiffOrientation(bytes: ByteArray, start: Int, length: Int): Int? {
    if (length < 8 || start + length > bytes.size) return null
    val little = bytes.unsigned(start) == 0x49 && bytes.unsigned(start + 1) == 0x49
    if (!little && !(bytes.unsigned(start) == 0x4D && bytes.unsigned(start + 1) == 0x4D)) return null
    if (bytes.tiffShort(little, start + 2) != 42) return null
    // A huge offset overflows Int when shifted; bytes FF FF FF FF give -1, which the next check
    // rejects.
    val directory = start + bytes.tiffInt(little, start + 4)
    if (directory < start + 8 || directory + 2 > start + length) return null
    val entries = bytes.tiffShort(little, directory)
    for (index in 0 until entries) {
        val entry = directory + 2 + index * 12
        // An entry table that runs past the block returns null instead of reading out of range.
        if (entry + 12 > start + length) return null
        if (bytes.tiffShort(little, entry) == 274 && bytes.tiffShort(little, entry + 2) == 3 &&
            bytes.tiffInt(little, entry + 4) >= 1
        ) return bytes.tiffShort(little, entry + 8).takeIf { it in 1..8 }
    }
    return null
}

/**
 * Masking undoes sign extension: byte -1 becomes 255.
 */
private fun ByteArray.unsigned(offset: Int) = this[offset].toInt() and 0xFF
private fun ByteArray.bigEndian16(offset: Int) = (unsigned(offset) shl 8) or unsigned(offset + 1)
/**
 * Little-endian bytes 12 01 and big-endian bytes 01 12 both give 0x0112, which is 274.
 */
private fun ByteArray.tiffShort(little: Boolean, offset: Int) = if (little) {
    unsigned(offset) or (unsigned(offset + 1) shl 8)
} else (unsigned(offset) shl 8) or unsigned(offset + 1)
private fun ByteArray.tiffInt(little: Boolean, offset: Int) = if (little) {
    tiffShort(little, offset) or (tiffShort(little, offset + 2) shl 16)
} else (tiffShort(little, offset) shl 16) or tiffShort(little, offset + 2)

/**
 * A MIME type decides first, and the photo branch is tested before the video branch. A name with
 * no dot gives an empty extension, which is UNKNOWN unless the MIME type decides; "Clip.MOV" with
 * a null MIME type is VIDEO.
 */
internal fun mediaType(name: String, mime: String?): MediaType {
    val extension = name.substringAfterLast('.', "").lowercase()
    return when {
        mime?.startsWith("image/") == true || extension in setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "dng", "cr2", "cr3", "nef", "arw") -> MediaType.PHOTO
        mime?.startsWith("video/") == true || extension in setOf("mp4", "mkv", "avi", "mov", "m4v", "webm", "ts", "mpeg", "mpg") -> MediaType.VIDEO
        else -> MediaType.UNKNOWN
    }
}

/**
 * ("/a/", "b/") gives "a/b", ("", "/b") gives "b", and two blanks give "". Slashes inside a part
 * are kept.
 */
internal fun joinPath(parent: String, child: String): String =
    listOf(parent.trim('/'), child.trim('/')).filter(String::isNotBlank).joinToString("/")

/**
 * Namespace awareness is required for the getElementsByTagNameNS lookups. A document with a
 * DOCTYPE makes parse throw, and external entities are not loaded.
 */
internal fun parseXml(input: InputStream): Document = DocumentBuilderFactory.newInstance().run {
    isNamespaceAware = true
    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    setFeature("http://xml.org/sax/features/external-general-entities", false)
    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    newDocumentBuilder().parse(input)
}

/**
 * The ampersand is replaced first so the entities added by the later replacements are not escaped
 * again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
 */
internal fun xmlEscape(value: String): String = value
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
