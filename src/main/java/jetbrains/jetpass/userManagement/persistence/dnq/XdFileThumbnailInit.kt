package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.teamsys.dnq.runtime.files.FileMeta

/**
 * The thumbnail's name is the source name plus "-thumbnail", e.g. "a.png" gives "a.png-thumbnail".
 */
private class XdFileThumbnailInit(private val bytes: ByteArray, private val meta: FileMeta) : (XdFile) -> Unit {
    override fun invoke(p1: XdFile) {
        // Each call opens a fresh stream over the same bytes.
        p1.content = bytes.inputStream()
        p1.fileName = "${meta.name}-thumbnail"
    }
}
