/*
 * Streams an XMLTV document with a StAX pull reader and turns its programme elements into
 * EpgProgrammeEntity rows for one playlist. Channel display names are gathered into a map as
 * channel elements go by. Each programme's title, subtitle and description are filled into a
 * pending holder until its end tag, when its times are parsed and the row is kept or dropped. Kept
 * rows are passed to the caller's callback in batches of up to 500. A channel's name only reaches
 * programmes that come after that channel in the stream.
 */
package com.dorbeza.player.data.parser

import com.dorbeza.player.data.model.EpgProgrammeEntity
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

class XmltvParser {

    /**
     * If the reader cannot be created, this returns without calling onBatch. Errors raised while
     * reading propagate, but the reader is still closed.
     */
    fun parse(stream: InputStream, playlistId: Long, onBatch: (List<EpgProgrammeEntity>) -> Unit) {
        val factory = XMLInputFactory.newInstance()
        // DTDs and external entities are turned off, so a DOCTYPE in the feed is not resolved or
        // expanded.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        val reader = runCatching { factory.createXMLStreamReader(stream) }.getOrNull() ?: return
        val channelNames = mutableMapOf<String, String>()
        val batch = mutableListOf<EpgProgrammeEntity>()
        // Programmes that ended more than six hours ago are skipped.
        val minimumStopMillis = System.currentTimeMillis() - 3_600_000L * 6
        var currentChannel: String? = null
        var currentProgramme: PendingProgramme? = null
        var currentText = StringBuilder()

        try {
        while (reader.hasNext()) {
            when (reader.next()) {
                XMLStreamConstants.START_ELEMENT -> {
                    // The buffer restarts at every start tag, so a text field holds only the text
                    // since the last tag.
                    currentText = StringBuilder()
                    when (reader.localName) {
                        "channel" -> currentChannel = reader.getAttributeValue(null, "id")
                        "programme" -> currentProgramme = PendingProgramme(
                            channelId = reader.getAttributeValue(null, "channel").orEmpty(),
                            start = reader.getAttributeValue(null, "start").orEmpty(),
                            stop = reader.getAttributeValue(null, "stop").orEmpty()
                        )
                    }
                }
                // A text node can arrive split across several events, so the pieces are appended.
                XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> currentText.append(reader.text)
                XMLStreamConstants.END_ELEMENT -> {
                    val text = currentText.toString().trim()
                    when (reader.localName) {
                        "display-name" -> currentChannel?.let { id ->
                            if (text.isNotEmpty()) channelNames[id] = text
                        }
                        "channel" -> currentChannel = null
                        "title" -> currentProgramme?.title = text
                        "sub-title" -> currentProgramme?.subtitle = text
                        "desc" -> currentProgramme?.description = text
                        "programme" -> {
                            currentProgramme?.let { item ->
                                val start = parseXmltvTime(item.start)
                                val stop = parseXmltvTime(item.stop)
                                // Programmes whose start or stop cannot be parsed are dropped. For
                                // example, one that stopped seven hours ago is skipped, and one
                                // that stopped five hours ago is kept.
                                if (start != null && stop != null && stop >= minimumStopMillis) {
                                    val channelId = item.channelId
                                    batch += EpgProgrammeEntity(
                                        playlistId = playlistId,
                                        channelId = channelId,
                                        channelName = channelNames[channelId] ?: channelId,
                                        title = item.title.ifBlank { "Programme" },
                                        subtitle = item.subtitle.takeIf { it.isNotBlank() },
                                        description = item.description.takeIf { it.isNotBlank() },
                                        startMillis = start,
                                        stopMillis = stop
                                    )
                                    if (batch.size >= 500) {
                                        // A copy is passed, so clearing the list does not change
                                        // what the callback received.
                                        onBatch(batch.toList()); batch.clear()
                                    }
                                }
                            }
                            // Clearing this means title or desc tags outside a programme have no
                            // effect.
                            currentProgramme = null
                        }
                    }
                    currentText = StringBuilder()
                }
            }
        }
        // The remainder under 500 is flushed only when reading finishes without an exception.
        if (batch.isNotEmpty()) onBatch(batch.toList())
        } finally {
            reader.close()
        }
    }

    // Accepts "yyyyMMddHHmmss +hh:mm" style times, with or without offset; no offset means UTC.
    private fun parseXmltvTime(value: String): Long? {
        // A colon offset such as "+05:30" becomes "+0530", which the Z pattern accepts.
        val clean = value.trim().replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        val compact = clean.replace(" ", "")
        val formats = listOf(
            "yyyyMMddHHmmss Z" to clean,
            "yyyyMMddHHmmssZ" to compact,
            "yyyyMMddHHmmss" to compact
        )
        // The first pattern that parses wins. SimpleDateFormat.parse can stop before the end of
        // its input, so the offsetless pattern would read the digits and ignore any offset. That
        // is why it is tried last.
        return formats.firstNotNullOfOrNull { (pattern, sample) ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    if (!pattern.contains("Z")) timeZone = TimeZone.getTimeZone("UTC")
                }.parse(sample)?.time
            }.getOrNull()
        }
    }

    /**
     * Holds a programme's raw attribute strings and collected text until its end tag is reached.
     */
    private data class PendingProgramme(
        val channelId: String,
        val start: String,
        val stop: String,
        var title: String = "",
        var subtitle: String = "",
        var description: String = ""
    )
}
