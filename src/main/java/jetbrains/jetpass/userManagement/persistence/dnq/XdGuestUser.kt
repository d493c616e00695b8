/*
 * Models the one built-in guest user, whose login is "guest". The instance is created when the
 * entity type is initialized. The guest has no profile and no contacts, and any attempt to destroy
 * it throws.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.throwIndestructible
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

class XdGuestUser(entity: Entity) : XdBaseUser(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdGuestUser>("JPGuestUser") {
        private val GUEST_LOGIN = "guest"

        val instance by xdSingleton {
            init(GUEST_LOGIN)
        }

        /**
         * Makes sure the guest instance exists once the entity type is initialized
         */
        override fun initEntityType() {
            instance // force evaluate lazy property
        }
    }

    override val profile: XdProfile?
        get() = null

    override val contacts: XdQuery<XdContact>
        get() = XdContact.emptyQuery()

    /**
     * Deletion always throws, via throwIndestructible, passing the guest login.
     */
    override fun destructor() {
        throwIndestructible(GUEST_LOGIN)
    }
}
