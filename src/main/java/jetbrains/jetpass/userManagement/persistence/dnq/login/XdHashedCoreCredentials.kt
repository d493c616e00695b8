/*
 * Persists the core credentials behind an authentication result, keyed by username: either a
 * password hash with its salt, or an error id. Each companion factory fills one of these two
 * shapes and leaves the other's fields unset, and the entity sits under XdAuthResults through its
 * coreCredentials link.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdHashedCoreCredentials(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdHashedCoreCredentials>(entityType = "JPHashedCoreCredentials", storeContainer = SpringStoreContainer) {
        fun fromPassword(
            username: String,
            passwordHash: String,
            salt: String
        ) = new {
            this.username = username
            this.passwordHash = passwordHash
            this.salt = salt
        }

        fun fromError(
            username: String,
            errorId: String
        ) = new {
            this.username = username
            this.errorId = errorId
        }
    }

    val authResults: XdAuthResults by xdParent(XdAuthResults::coreCredentials)

    var username by xdRequiredStringProp()
    /**
     * Nullable because records built by fromError never set a hash or salt.
     */
    var passwordHash by xdStringProp()
    var salt by xdStringProp()
    var errorId by xdStringProp()
}
