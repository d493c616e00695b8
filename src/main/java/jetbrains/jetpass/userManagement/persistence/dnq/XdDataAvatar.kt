package jetbrains.jetpass.userManagement.persistence.dnq

import javax.imageio.ImageIO

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.toDataURI

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import mu.KotlinLogging

/**
 * Logger for this file, named after its enclosing class.
 */
private val logger = KotlinLogging.logger {  }

/**
 * An avatar uploaded as image data: the stored image and a small thumbnail of it.
 */
class XdDataAvatar(entity: Entity) : XdAvatar(entity) {
    /**
     * Existing avatars of this kind are found under the entity type name "JPDataAvatar".
     */
    companion object : XdNaturalEntityType<XdDataAvatar>("JPDataAvatar", SpringStoreContainer) {
        /**
         * Thumbnails are scaled to fit this many pixels on each side, as icons are.
         */
        const val THUMBNAIL_SIZE = 64

        /**
         * Image types that can be read and scaled into a thumbnail.
         */
        val SUPPORTED_MIME_TYPES = setOf("image/png", "image/jpeg", "image/gif")

        /**
         * The init block links only the user and the data file; the thumbnail stays null until it
         * is set.
         */
        fun new(user: XdUser, file: XdFile): XdDataAvatar = new(XdDataAvatarInit(user, file))

        /**
         * Creates a new thumbnail file from the image in file; file itself is left unchanged. Throws
         * a RuntimeException when the content is not a readable image.
         */
        fun resize(file: XdFile): XdFile {
            // The content is read into memory once, so the same bytes can be checked and then
            // copied. use closes the source stream even when reading fails.
            val bytes = file.content.use { it.readBytes() }
            // ImageIO.read gives null when no installed reader recognizes the format.
            if (ImageIO.read(bytes.inputStream()) == null) {
                throw IllegalArgumentException("File ${file.name} is not a readable image")
            }
            // The copy keeps the mime type of the source and gets the name with "-thumbnail"
            // appended.
            return XdFile.new {
                content = bytes.inputStream()
                fileName = "${file.name}-thumbnail"
                mimeType = file.mimeType
            }.also {
                // Only the new copy is scaled, after it has been created from the full bytes.
                it.resize(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                logger.debug { "Created thumbnail ${it.name} for ${file.name}" }
            }
        }
    }

    /**
     * Deleting the avatar deletes both files; deleting a file only clears the link here.
     */
    var data: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    var thumbnail: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The image as a data URI. The thumbnail is used when a size is asked for that it covers (the
     * ratio defaults to 2.0, as for URL avatars); otherwise, or without a thumbnail, the full image.
     */
    override fun getAvatarURL(size: Int?, devicePixelRatio: Double?): String? {
        // The link is read once, so the null check and the use below see the same file.
        val thumbnail = this.thumbnail
        // With no ratio given, a size of 32 gives 32 * 2.0 = 64, which fits the thumbnail. A size
        // of 33 gives 66, so the full image is used. A null size always gives the full image.
        val fitsThumbnail = size != null && size * (devicePixelRatio ?: 2.0) <= THUMBNAIL_SIZE
        return (if (fitsThumbnail && thumbnail != null) thumbnail else data)?.toDataURI()
    }
}

/**
 * Links a new avatar to its user and stored file when passed as an init block.
 */
private class XdDataAvatarInit(private val user: XdUser, private val file: XdFile) : (XdDataAvatar) -> Unit {
    override fun invoke(p1: XdDataAvatar) {
        p1.user = user
        p1.data = file
    }
}

/**
 * Delegate that reads and writes an avatar's data file.
 */
private object XdDataAvatarDataRef {
    operator fun get(receiver: XdDataAvatar): XdFile? = receiver.data
    operator fun set(receiver: XdDataAvatar, value: XdFile?) {
        receiver.data = value
    }
}

/**
 * Delegate that reads and writes an avatar's thumbnail file.
 */
private object XdDataAvatarThumbnailRef {
    operator fun get(receiver: XdDataAvatar): XdFile? = receiver.thumbnail
    operator fun set(receiver: XdDataAvatar, value: XdFile?) {
        receiver.thumbnail = value
    }
}
