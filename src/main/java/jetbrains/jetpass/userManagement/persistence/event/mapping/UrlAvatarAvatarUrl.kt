/*
 * Function object that reads the avatar URL from a URLAvatar API object.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.profile.URLAvatar

internal class UrlAvatarAvatarUrl : Function1<URLAvatar, String?> {
    constructor()

    override fun invoke(p1: URLAvatar) = p1.avatarUrl
}
