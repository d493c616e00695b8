/*
 * Takes a 40x20 PNG from a data URI into an XdFile and back unchanged, then checks resize. A box
 * larger than the image leaves the bytes as they are, a smaller box scales with the aspect kept,
 * and crop fills the box exactly. Bytes that are not an image survive resize untouched and still
 * encode as a PNG data URI. A plain web URL is not parsed into a file at all.
 */
package jetbrains.jetpass.userManagement.persistence

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

import org.junit.jupiter.api.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PersistentFileDataURIUtilTest : ModuleTest() {
    /**
     * Encodes a blank RGB image of the given size as PNG bytes in memory; only the dimensions
     * matter to the assertions.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun `an icon goes from a data URI to a file and back, and resize only shrinks`() {
        transaction {
            val uri = DataURI("image/png", png(40, 20).inputStream()).getDataURI()
            val file = assertNotNull(uri.fromDataURI())
            assertEquals("icon.img", file.fileName)
            assertEquals("image/png", file.mimeType)
            assertEquals(uri, file.toDataURI())

            file.resize(100, 100)
            assertEquals(uri, file.toDataURI())
            // Example: 40x20 into a 10x10 box scales by the smaller factor, 10/40, giving 10x5 as
            // asserted below.
            file.resize(10, 10)
            val image = ImageIO.read(file.content)
            assertEquals(listOf(10, 5), listOf(image.width, image.height))
            // With crop the 4x4 box is filled whole, so the aspect ratio is not kept.
            file.resize(4, 4, crop = true)
            val cropped = ImageIO.read(file.content)
            assertEquals(listOf(4, 4), listOf(cropped.width, cropped.height))

            val broken = XdFile.new { content = byteArrayOf(1, 2, 3).inputStream(); fileName = "dir/b.png" }
            assertEquals("b.png", broken.name)
            // ImageIO cannot read these three bytes; resize must leave them as they were instead
            // of failing.
            broken.resize(1, 1)
            assertContentEquals(byteArrayOf(1, 2, 3), broken.content.readBytes())
            assertEquals("data:image/png;base64,AQID", broken.toDataURI())

            // The URL is not a data URI, so the conversion yields null instead of a file.
            assertNull("https://example.com/a.png".fromDataURI(false))
        }
    }
}
