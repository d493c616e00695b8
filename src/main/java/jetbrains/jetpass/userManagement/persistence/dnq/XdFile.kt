/*
 * Stores a file as a persistent entity with a required blob body, a name that may not contain
 * slashes and an optional MIME type, and can shrink image content in place. resize picks an
 * ImageIO writer format from the MIME type, falling back to PNG. getThumbnail decodes the blob and
 * calls scaleImage only when the image exceeds the box, then re-encodes the result into a new
 * stream that replaces content. When decoding or scaling fails, content is not reassigned. Two
 * private helpers at the end assign content and fill a thumbnail entity from raw bytes and a
 * FileMeta.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import com.mortennobel.imagescaling.AdvancedResizeOp
import com.mortennobel.imagescaling.MultiStepRescaleOp
import com.mortennobel.imagescaling.ThumpnailRescaleOp

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.imageio.IIOException
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.util.LightByteArrayOutputStream
import jetbrains.jetpass.dnq.SpringStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.simple.containsNone
import kotlinx.dnq.xdRequiredBlobProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.apache.commons.io.FilenameUtils
import mu.KotlinLogging
import jetbrains.teamsys.dnq.runtime.files.FileMeta

private val logger = KotlinLogging.logger {  }

class XdFile(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdFile>("PersistentFile", SpringStoreContainer) {
        /**
         * Scale factors below this use the fast thumbnail op instead of multi-step rescaling; for
         * example, shrinking 4000 px to 150 px gives 0.0375.
         */
        val MAX_RESAMPLING_RATIO = 0.05
    }

    var content by xdRequiredBlobProp()

    /**
     * The containsNone constraint rejects any forward or back slash, so name can only hold a bare
     * file name.
     */
    var name by xdRequiredStringProp {
        containsNone("/\\")
    }
    var mimeType by xdStringProp()

    /**
     * The getter strips any directory prefix and falls back to the raw name when the stripped
     * result is empty. The setter stores only the last path segment, so "dir/a.png" is stored as
     * "a.png" and passes the slash constraint.
     */
    var fileName
        get() = FilenameUtils.getName(name).let { plainName -> if (plainName.isEmpty()) name else plainName }
        set(value) {
            name = FilenameUtils.getName(value)
        }

    fun resize(maxWidth: Int, maxHeight: Int, crop: Boolean = false) {

        // MIME parameters are cut off before the writer lookup, so "image/jpeg; q=1" is looked up
        // as "image/jpeg". A null MIME type, or one with no registered writer, gives "PNG".
        val formatName = mimeType?.run { getImageWriterFormat(stripMimeTypeSubHeaders(this)) } ?: "PNG"
        // Content is replaced only when a scaled image came back. Null means the image already
        // fits, could not be decoded, or failed to scale.
        getThumbnail(content, maxWidth, maxHeight, crop, formatName)?.let {
            content = it
        }
    }

    /**
     * Because the sequence is lazy and ends in firstOrNull, only the first registered writer is
     * mapped and disposed. Its first format name is returned, or null if no writer exists.
     */
    private fun getImageWriterFormat(mimeType: String): String? {
        with(ImageIO.getImageWritersByMIMEType(mimeType)) {
            return asSequence()
                    .map {
                        val writerFormatName = it.originatingProvider.formatNames.firstOrNull()
                        it.dispose()
                        writerFormatName
                    }
                    .firstOrNull()
        }
    }

    /**
     * Keeps the text before the first ';'; a value with no ';' is returned unchanged.
     */
    private fun stripMimeTypeSubHeaders(mimeType: String): String {
        with(mimeType.indexOf(';')) {
            return if (this >= 0) mimeType.substring(0, this) else mimeType
        }
    }

    /**
     * use closes the input stream on every path. ImageIO.read returns null for unrecognised data,
     * which falls through to the null result just like an image that already fits.
     */
    private fun getThumbnail(input: InputStream, maxWidth: Int, maxHeight: Int, cropped: Boolean, formatName: String): InputStream? {
        return input.use { content ->
            try {
                with(ImageIO.read(content)) {
                    if (this != null) {
                        val width = this.width
                        val height = this.height
                        if (width > maxWidth || height > maxHeight) {
                            val thumbImage = scaleImage(this, maxWidth, maxHeight, cropped, width, height)
                            val out = LightByteArrayOutputStream()
                            ImageIO.write(thumbImage, formatName, out)
                            val byteArray = out.toByteArray()
                            return@use ByteArrayInputStream(byteArray)
                        }
                    }
                }
            } catch (t: Throwable) {
                // Expected decode failures are logged at info level, with the stack trace only
                // when trace logging is on. Any other throwable is logged as an error. Both cases
                // return null.
                when (t) {
                    is ArrayIndexOutOfBoundsException,
                    is IllegalArgumentException,
                    is IIOException -> if (logger.isTraceEnabled) logger.info(t) { "Failed to create thumbnail for image. Will return original image" } else logger.info { "Failed to create thumbnail for image. Will return original image. ${t.javaClass.name} ${t.message}" }
                    else -> logger.error(t) { "Error while creating thumbnail. Will return original image" }
                }
            }
            return null
        }
    }

    private fun scaleImage(image: BufferedImage, maxWidth: Int, maxHeight: Int, cropped: Boolean, width: Int, height: Int): BufferedImage {
        // calc required ratio
        val xRatio: Double = maxWidth / width.toDouble()
        val yRatio: Double = maxHeight / height.toDouble()
        // so that it fits the box, or covers it when cropped
        val ratio = min(1.0, if (cropped) max(xRatio, yRatio) else min(xRatio, yRatio))
        val thumbnail = ratio < MAX_RESAMPLING_RATIO

        // calc thumb dimensions, but don't upscale
        val thumbWidth = (width * ratio).toInt()
        val thumbHeight = (height * ratio).toInt()
        // cropping?
        val canvasWidth = if (thumbWidth > maxWidth) maxWidth else thumbWidth
        val canvasHeight = if (thumbHeight > maxHeight) maxHeight else thumbHeight

        val cm = image.colorModel
        // The destination is built from the source color model so its pixel layout and alpha
        // handling match the source.
        val rs = cm.createCompatibleWritableRaster(thumbWidth, thumbHeight)
        val dstImage = BufferedImage(cm, rs, cm.isAlphaPremultiplied, null)

        val op: AdvancedResizeOp
        // fast thumbnail op for very strong reductions, multi-step op otherwise
        op = if (thumbnail) ThumpnailRescaleOp(thumbWidth, thumbHeight) else MultiStepRescaleOp(thumbWidth, thumbHeight)

        op.filter(image, dstImage)

        // getSubimage keeps the top-left region and shares the scaled image's raster.
        return if (cropped) dstImage.getSubimage(0, 0, canvasWidth, canvasHeight) else dstImage
    }
}

/**
 * Exposes an XdFile's content through operator get and set.
 */
private object XdFileContentRef {
    operator fun get(receiver: XdFile): InputStream? = receiver.content
    operator fun set(receiver: XdFile, value: InputStream) {
        receiver.content = value
    }
}

/**
 * Initializer that fills a new file with the given bytes and names it after the meta name plus
 * "-thumbnail". The name passes through the fileName setter, which drops any directory part.
 */
private class XdFileThumbnailInit(private val bytes: ByteArray, private val meta: FileMeta) : (XdFile) -> Unit {
    override fun invoke(p1: XdFile) {
        p1.content = bytes.inputStream()
        p1.fileName = "${meta.name}-thumbnail"
    }
}
