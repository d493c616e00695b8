package jetbrains.jetpass.userManagement.persistence.dnq

/**
 * Links a new avatar to its user and stored file when passed as an init block.
 */
private class XdDataAvatarInit(private val user: XdUser, private val file: XdFile) : (XdDataAvatar) -> Unit {
    override fun invoke(p1: XdDataAvatar) {
        p1.user = user
        p1.data = file
    }
}
