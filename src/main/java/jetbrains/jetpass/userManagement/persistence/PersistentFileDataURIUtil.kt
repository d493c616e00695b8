/*
 * Converts between data URIs and stored XdFile entities. A data URI's decoded bytes become a new
 * XdFile, and a stored file's content stream is encoded back into a data URI string. I/O failures
 * are logged and returned as null rather than thrown.
 */
package jetbrains.jetpass.userManagement.persistence

import com.intellij.hub.core.data.uri.DataURI

import java.io.IOException
import java.io.InputStream

import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

import kotlinx.dnq.util.isDefined

import mu.KotlinLogging

private val logger = KotlinLogging.logger {  }

fun DataURI.toPersistentFile(): XdFile? {
  return try {
    this.content.inputStream().use { inputStream ->
      XdFile.new {
        content = inputStream
        fileName = "icon.img"
        // The label is required because inside XdFile.new a bare mimeType would refer to the new
        // file's own property.
        mimeType = this@toPersistentFile.mimeType
      }
    }
  } catch (e: IOException) {
    logger.error(e) { "Failed to save data-uri" }
    null
  }
}

fun InputStream.toDataURI(mimeType: String? = null): String? {
  return try {
    // A file without a stored MIME type is encoded as image/png.
    DataURI(mimeType ?: "image/png", this).getDataURI()
  } catch (e: IOException) {
    logger.error(e) { "Bad icon" }
    null
  }
}

fun XdFile.toDataURI(): String? {
  // Content is read only when the property is set, so a file with no content yields null instead
  // of failing.
  return (if (this.isDefined(XdFile::content)) this.content else null)?.toDataURI(mimeType)
}

////////////////////////////////////////////////////////////////////////////////////////////////
//
// Data URI deserialization
//
////////////////////////////////////////////////////////////////////////////////////////////////

fun String.fromDataURI(warnIfInvalidDataURI: Boolean = true): XdFile? {
  return try { // read data
    DataURI(this).toPersistentFile()
  } catch (e: RuntimeException) {
    if (warnIfInvalidDataURI) {
      logger.warn("Only data URI is accepted as icon URL", e)
    }
    null
  }
}
