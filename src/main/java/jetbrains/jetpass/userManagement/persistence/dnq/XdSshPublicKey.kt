/*
 * Stores SSH public keys owned by users, parsing raw key text through PublicKeyUtil on creation
 * and rebuilding an OpenSSH line on demand.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.ssh.PublicKeyData
import jetbrains.jetpass.ssh.PublicKeyUtil

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdSshPublicKey(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdSshPublicKey>("JPSshPublicKey", SpringStoreContainer) {

        /**
         * Only the parsed base64 body, fingerprint and comment are stored, not the raw input text.
         */
        fun create(user: XdBaseUser, data: String): XdSshPublicKey {
            val keyData = PublicKeyUtil.load(data)
            keyData.publicKey
            return new {
                this.user = user
                this.data = keyData.base64
                fingerPrint = keyData.fingerPrint
                comment = keyData.comment
            }
        }
    }

    var user: XdBaseUser by xdParent(XdBaseUser::sshPublicKeys)

    var data: String? by xdBlobStringProp()

    /**
     * Uniqueness applies across all users, so the same key cannot be registered twice.
     */
    var fingerPrint by xdRequiredStringProp(unique = true)

    var comment: String? by xdStringProp()

    fun getOpenSshKey(): String {
        val data = data ?: ""
        // A missing comment falls back to the owner's login and UUID joined by a comma and a
        // space. A missing body becomes an empty string.
        val comment = comment ?: "${user.login}, ${user.uuid}"
        return PublicKeyData(data, comment).openSSH
    }
}
