package jetbrains.jetpass.userManagement.persistence.dnq

/**
 * Delegate that reads and writes an avatar's thumbnail file.
 */
private object XdDataAvatarThumbnailRef {
    operator fun get(receiver: XdDataAvatar): XdFile? = receiver.thumbnail
    operator fun set(receiver: XdDataAvatar, value: XdFile?) {
        receiver.thumbnail = value
    }
}
