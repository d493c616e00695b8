/*
 * Represents a user's avatar that is served by Gravatar, and builds Gravatar image URLs from an
 * MD5 hash of the lowercased email address. The companion builds the URLs: the plain overload uses
 * the "retro" default image, and the probe asks for "404" so that a missing avatar shows up as a
 * Not Found response. getOrDeleteIfEmpty relies on existenceChecked so that the network probe runs
 * at most until one success. A failed probe deletes the entity.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.HttpURLConnection
import java.net.URL
import javax.ws.rs.core.UriBuilder
import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.util.isDefined
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

@Suppress("UNUSED")
class XdGravatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdGravatar>("JPGravatar", SpringStoreContainer) {
        private const val GRAVATAR_IMAGE_URL = "https://www.gravatar.com/avatar/"

        /**
         * Links the user only when the profile has one defined, and marks the avatar as already
         * checked so that getOrDeleteIfEmpty never probes it.
         */
        fun new(profile: XdProfile) = new {
            if (profile.isDefined(XdProfile::user)) {
                user = profile.user
            }
            existenceChecked = true
        }

        fun getAvatarUrl(email: String, size: Int?): String {
            return getAvatarUrl(email, "retro", size)
        }

        /**
         * Query values are bound by position to the {default} and {size} templates. For example,
         * size 80 gives avatar/<md5>.jpg?d=retro&s=80, and a null size leaves out s.
         */
        fun getAvatarUrl(email: String, defaultURL: String, size: Int?): String {
            val builder = UriBuilder.fromUri(GRAVATAR_IMAGE_URL).path(hash(email) + ".jpg")
            val params: MutableList<Any> = ArrayList(2)
            params.add(defaultURL)
            builder.queryParam("d", "{default}")
            if (size != null) {
                params.add(size)
                builder.queryParam("s", "{size}")
            }
            return builder.build(*params.toTypedArray()).toASCIIString()
        }

        /**
         * Lowercasing makes emails that differ only in case map to the same hash.
         */
        private fun hash(email: String): String {
            return MessageDigestUtil.MD5(email.toLowerCase())
        }
    }

    var existenceChecked by xdBooleanProp()

    /**
     * Returns this avatar if it is known or proven to exist. Otherwise it deletes the entity and
     * returns null, so callers must use the result and not the receiver.
     */
    fun getOrDeleteIfEmpty(): XdGravatar? {
        return when {
            existenceChecked -> this
            checkExists() -> {
                this.existenceChecked = true
                logger.info("Checked that ${user.login} has actually defined GRAvatar. Keep the avatar")
                this
            }

            else -> {
                logger.info("Checked that ${user.login} actually has no GRAvatar profile. Use default avatar")
                delete()
                null
            }
        }
    }

    val email: String?
        get() = if (isDefined(XdGravatar::user)) user.profile.email?.email else null

    override fun getAvatarURL(size: Int?, devicePixelRatio: Double?): String? {
        // With no pixel ratio, the size is doubled, so size 40 requests 80 pixels. With no email,
        // there is no URL.
        return email?.let { getAvatarUrl(it, size?.times(devicePixelRatio ?: 2.0)?.toInt()) }
    }

    private fun checkExists(): Boolean {
        return email?.let {
            try {
                // Requests a 1-pixel image with default "404", so a missing avatar comes back as
                // HTTP 404 instead of an image. Both timeouts are 500 ms.
                val connection = URL(getAvatarUrl(it, "404", 1)).openConnection()
                connection.connectTimeout = 500
                connection.readTimeout = 500
                if (connection is HttpURLConnection) {
                    connection.connect()
                    val responseCode = connection.responseCode
                    connection.disconnect()
                    responseCode != HttpURLConnection.HTTP_NOT_FOUND
                } else {
                    true
                }
            } catch (e: Exception) {
                // Network errors and timeouts keep the avatar instead of deleting it.
                true
            }
        } ?: false
    }
}
