package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.InputStream

/**
 * Delegate that reads and writes the content stream of a file.
 */
private object XdFileContentRef {
    operator fun get(receiver: XdFile): InputStream? = receiver.content
    operator fun set(receiver: XdFile, value: InputStream?) {
        receiver.content = value
    }
}
