/*
 * Moves avatars whose URL is a "data:" URI into stored data avatars. A data-URL avatar that is not
 * its user's current profile avatar is only deleted. For the current one, the URI is parsed, its
 * mime type is checked, its bytes are stored as a persistent file and resized into a thumbnail,
 * and together these make a new data avatar. Any failure leaves the profile avatar null. Every
 * matched URL avatar is then deleted.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.toPersistentFile
import kotlinx.dnq.query.query
import kotlinx.dnq.query.startsWith
import mu.KLogging

class SplitDataUriAndCommonUriForJPUrlAvatarModel : MigrationImpl() {
    override fun apply() {
        doUnit("Migrated %d avatar(s) in %dms", {
            XdURLAvatar.query(XdURLAvatar::url startsWith "data:")
        }) { avatar ->
            if (avatar.user.profile.avatar != avatar) {
                logger.warn { "${avatar.userInfo()} Found garbage data-url avatar - will be removed." }
            } else {
                var dataAvatar: XdDataAvatar? = null
                val avatarDataUrl = avatar.url
                val dataUri = DataURI.parse(avatarDataUrl)
                when {
                    dataUri == null -> {
                        // The logged URL is cut to its first 50 characters, so a 3000-character
                        // data URL logs only 50, while a 20-character one logs whole.
                        logger.warn {
                            "${avatar.userInfo()} Invalid data uri starts with (replaced with default avatar): ${avatarDataUrl.substring(0, avatarDataUrl.length.coerceAtMost(50))}"
                        }
                    }
                    dataUri.mimeType !in XdDataAvatar.SUPPORTED_MIME_TYPES -> {
                        logger.warn {
                            "${avatar.userInfo()} Unsupported mime-type (replaced with default avatar): ${dataUri.mimeType}"
                        }
                    }
                    else -> {
                        val file = dataUri.toPersistentFile()
                        if (file == null) {
                            logger.warn { "${avatar.userInfo()} Failed to read image-data (replaced with default avatar)" }
                        } else {
                            val thumbnail = try {
                                XdDataAvatar.resize(file)
                            } catch (ex: RuntimeException) {
                                logger.warn { "${avatar.userInfo()} Failed to read image-data (replaced with default avatar) – ${ex.message}" }
                                // The resize failed after the file was stored, so it is deleted to
                                // avoid leaving a file that no avatar uses.
                                file.delete()
                                null
                            }
                            if (thumbnail != null) {
                                dataAvatar = XdDataAvatar.new(avatar.user, file)
                                dataAvatar.thumbnail = thumbnail
                            }
                        }
                    }
                }
                // dataAvatar stays null on every failure path, which the warnings call the default
                // avatar.
                avatar.user.profile.avatar = dataAvatar
            }
            // This runs in both branches, so the data-URL record is removed whether or not it was
            // migrated.
            avatar.delete()
        }
    }

    private fun XdURLAvatar.userInfo(): String = "User[${user.uuid}] login: ${user.login}."

    companion object : KLogging()
}
