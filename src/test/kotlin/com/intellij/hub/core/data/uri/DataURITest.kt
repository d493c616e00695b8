/*
 * Checks DataURI in both directions: writing bytes as a base64 data URI and reading them back,
 * reading a percent-encoded plain form, and refusing input that is not a data URI.
 */
package com.intellij.hub.core.data.uri

import org.junit.jupiter.api.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DataURITest {
    @Test
    fun `round trip and plain form`() {
        val bytes = byteArrayOf(0, -1, 10, 'a'.code.toByte())
        val written = DataURI("image/png", bytes.inputStream()).getDataURI()
        assertEquals("data:image/png;base64,AP8KYQ==", written)
        val read = DataURI(written)
        assertEquals("image/png", read.mimeType)
        assertContentEquals(bytes, read.content)

        // There is no ;base64 marker, so the data is percent-decoded: %20 gives a space and %C3%BC
        // gives the two UTF-8 bytes of ü. The charset parameter stays out of mimeType.
        val plain = DataURI("data:text/plain;charset=utf-8,a%20b%C3%BC")
        assertEquals("text/plain", plain.mimeType)
        assertEquals("a bü", String(plain.content, Charsets.UTF_8))
    }

    @Test
    fun `refuses what is not a data URI`() {
        assertNull(DataURI.parse("https://example.com/a.png"))
        assertNull(DataURI.parse("data:image/png;base64,%%%"))
        // Without a comma there is no data part, and the constructor throws.
        assertFailsWith<RuntimeException> { DataURI("data:image/png;base64") }
    }
}
