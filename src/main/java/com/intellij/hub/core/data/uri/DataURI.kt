/*
 * Converts between data URI text and a media type with raw bytes. The string constructor and parse
 * both go through decode: the constructor lets its IllegalArgumentException out, while parse turns
 * it into null. getDataURI always writes base64 with the bare media type, so parameters and
 * percent-encoding are not kept through a round trip.
 */
package com.intellij.hub.core.data.uri

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Base64

/**
 * A data URI (RFC 2397): "data:[<mediatype>][;base64],<data>". Written always in base64 form.
 */
class DataURI private constructor(val mimeType: String, val content: ByteArray) {

    /**
     * Parses a data URI; throws IllegalArgumentException if the string is not one.
     */
    constructor(dataUri: String) : this(decode(dataUri))

    /**
     * Copies the fields of the instance that decode built, because the public string constructor
     * must delegate in a single expression.
     */
    private constructor(parsed: DataURI) : this(parsed.mimeType, parsed.content)

    @Throws(IOException::class)
    constructor(mimeType: String, content: InputStream) : this(mimeType, content.readBytes())

    /**
     * Text content, stored as UTF-8.
     */
    constructor(mimeType: String, content: String) : this(mimeType, content.toByteArray(Charsets.UTF_8))

    fun getDataURI(): String = "$PREFIX$mimeType;$BASE64,${Base64.getEncoder().encodeToString(content)}"

    companion object {
        private const val PREFIX = "data:"
        private const val BASE64 = "base64"
        private const val DEFAULT_MIME_TYPE = "text/plain"

        /**
         * Null if the string is not a valid data URI.
         */
        @JvmStatic
        fun parse(dataUri: String?): DataURI? = try {
            // Null input gives null. Invalid base64 also makes the decoder throw
            // IllegalArgumentException, so it gives null too.
            dataUri?.let { decode(it) }
        } catch (e: IllegalArgumentException) {
            null
        }

        private fun decode(dataUri: String): DataURI {
            val uri = dataUri.trim()
            require(uri.regionMatches(0, PREFIX, 0, PREFIX.length, ignoreCase = true)) { "Not a data URI: it must start with '$PREFIX'" }
            val comma = uri.indexOf(',')
            require(comma >= 0) { "Not a data URI: no ',' before the data" }
            val header = uri.substring(PREFIX.length, comma).split(';')
            // Base64 needs a part before the last one. "data:;base64,QQ==" is base64 with
            // text/plain, while "data:base64,QQ==" gets media type "base64" and fails the check
            // below.
            val isBase64 = header.size > 1 && header.last().equals(BASE64, ignoreCase = true)
            // Parameters such as charset are not kept; the mime type is the bare "type/subtype"
            val mimeType = header[0].trim().lowercase().ifEmpty { DEFAULT_MIME_TYPE }
            require(Regex("[\\w!#$&^.+-]+/[\\w!#$&^.+-]+").matches(mimeType)) { "Not a data URI: bad media type '$mimeType'" }
            val data = uri.substring(comma + 1)
            // Whitespace inside base64 is dropped first, so wrapped payloads still decode.
            val content = if (isBase64) Base64.getDecoder().decode(data.filterNot { it.isWhitespace() }) else percentDecode(data)
            return DataURI(mimeType, content)
        }

        private fun percentDecode(data: String): ByteArray {
            val out = ByteArrayOutputStream(data.length)
            var i = 0
            while (i < data.length) {
                if (data[i] == '%') {
                    // A digit past the end reads as a space, which digit maps to -1, so a trailing
                    // "%4" fails the check.
                    val high = Character.digit(data.getOrElse(i + 1) { ' ' }, 16)
                    val low = Character.digit(data.getOrElse(i + 2) { ' ' }, 16)
                    require(high >= 0 && low >= 0) { "Not a data URI: bad escape at $i" }
                    // Each escape gives one byte: "%41" gives 4*16+1 = 65.
                    out.write(high * 16 + low)
                    i += 3
                } else {
                    // Other characters are written as UTF-8, so "é" adds two bytes.
                    out.write(data[i].toString().toByteArray(Charsets.UTF_8))
                    i++
                }
            }
            return out.toByteArray()
        }
    }
}
