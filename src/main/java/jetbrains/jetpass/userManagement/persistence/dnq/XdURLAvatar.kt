/*
 * Avatar entity whose image is an external URL, optionally linked to a user. For http and https
 * addresses, getAvatarURL adds a pixel size to the URL as a query parameter.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import javax.ws.rs.core.UriBuilder

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdRequiredStringProp

class XdURLAvatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdURLAvatar>("JPURLAvatar", containerName = SpringStoreContainer) {
        fun new(
                user: XdUser?,
                url: String
        ): XdURLAvatar {
            return new {
                // The user link is set only when a user is given.
                user?.let { this.user = it }
                this.url = url
            }
        }
    }

    var url by xdRequiredStringProp()

    override fun getAvatarURL(size: Int?, devicePixelRatio: Double?): String? {
        // The url is read only when set; otherwise null is returned.
        val url = if (isDefined(XdURLAvatar::url)) this.url else null
        if (size == null || url == null || !(url.startsWith("http://", true) || url.startsWith("https://", true))) {
            // Without a size, or for URLs that are neither http nor https, the stored value is
            // returned unchanged.
            return url
        }
        // A missing ratio counts as 2.0, so size 32 gives 64, and 25 at 1.5 truncates 37.5 to 37.
        val sizeWithRatio = (size * (devicePixelRatio ?: 2.0)).toInt()
        // build() fills the {size} template with the scaled size.
        return UriBuilder.fromUri(url).queryParam("size", "{size}").build(sizeWithRatio).toASCIIString()
    }
}
