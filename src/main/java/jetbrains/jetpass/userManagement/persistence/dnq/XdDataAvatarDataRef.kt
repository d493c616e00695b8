package jetbrains.jetpass.userManagement.persistence.dnq

/**
 * Delegate that reads and writes an avatar's data file.
 */
private object XdDataAvatarDataRef {
    operator fun get(receiver: XdDataAvatar): XdFile? = receiver.data
    operator fun set(receiver: XdDataAvatar, value: XdFile?) {
        receiver.data = value
    }
}
