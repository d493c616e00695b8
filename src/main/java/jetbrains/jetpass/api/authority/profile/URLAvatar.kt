package jetbrains.jetpass.api.authority.profile

/**
 * A data URI here can be read with DataURI.parse, which returns null for anything else.
 */
interface URLAvatar : Avatar {
    /**
     * A data URI or an http(s) URL of the picture.
     */
    val avatarUrl: String?
}
