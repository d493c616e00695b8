package jetbrains.jetpass.notification

import java.io.InputStream

/**
 * An icon to embed in a notification; the content is read when needed.
 */
abstract class FMIcon(val mimeType: String) {
    /**
     * DataURI can take the mime type and this stream to embed the icon.
     */
    abstract fun getInputStream(): InputStream
}
