/*
 * Stores a user matched during authentication as a child of XdAuthResults, linked to one XdUser
 * and at least one XdAuthAttempt, with an ownCredentials flag. The factory sets the UUID and links
 * in one step, and beforeFlush deletes the entry once its attempt link set has been emptied.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.xdParent

class XdAuthFoundUser(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthFoundUser>("JPAuthFoundUser") {
        /**
         * ownCredentials is false when the caller omits it.
         */
        fun new(user: XdUser, attempts: Iterable<XdAuthAttempt>, ownCredentials: Boolean = false): XdAuthFoundUser = XdAuthFoundUser.new {
            initUUID()
            this.user = user
            this.attempts.addAll(attempts)
            this.ownCredentials = ownCredentials
        }
    }

    val authResults: XdAuthResults by xdParent(XdAuthResults::foundUsers)

    /**
     * Deleting the linked XdUser deletes this entry too.
     */
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * Deleting an attempt only unlinks it here, leaving the empty-set case to beforeFlush.
     */
    val attempts by xdLink1_N(XdAuthAttempt, onTargetDelete = OnDeletePolicy.CLEAR)
    var ownCredentials by xdBooleanProp()

    override fun beforeFlush() {
        super.beforeFlush()
        // Drop this entry once its attempts were changed and none are left
        if (hasChanges(XdAuthFoundUser::attempts) && attempts.isEmpty) {
            // An empty attempt set alone is not enough: with no change to the link in this
            // transaction, the entry is kept.
            this.delete()
        }
    }
}
