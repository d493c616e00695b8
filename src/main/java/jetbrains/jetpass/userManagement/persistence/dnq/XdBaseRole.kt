/*
 * Persistent role entity whose key and global flag are filled in just before flush. A new role
 * without a key gets one from keyFromName, which checks existing XdRole keys for uniqueness only
 * when the role is an XdRole.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.none
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined

abstract class XdBaseRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseRole>("JPBaseRole") {

        fun keyFromName(name: String, unique: Boolean): String {

            // For example, "Team Lead" becomes "team-lead".
            val keyBase = name.replace(' ', '-').toLowerCase()

            // Append an increasing suffix until no role uses the key
            var attempt = 0
            do {
                // Attempt 0 yields the bare base, then "-1", "-2" and so on.
                val key = keyBase + if(attempt <= 0) "" else "-"+attempt
                attempt++
                if(!unique || !XdRole.query(XdRole::key eq key).any()) return key
            } while(true)
        }

    }

    /**
     * The store does not enforce uniqueness here; keyFromName does it at creation.
     */
    var key by xdRequiredStringProp(unique = false)

    var name by xdRequiredStringProp(trimmed = true)

    var description by xdStringProp()

    val permissions by xdLink0_N(XdPermission, onDeletePolicy = OnDeletePolicy.CLEAR)

    var global by xdBooleanProp()

    override fun beforeFlush() {
        super.beforeFlush()

        // A role is global when all of its permissions are global
        if(isNew || hasChanges(XdBaseRole::permissions)) {
            // With no permissions, none() is true, so the role counts as global.
            global = permissions.query(XdPermission::global ne true).none()
        }

        if(isNew) {
            if (!isDefined(XdBaseRole::key)) {
                // Non-XdRole subclasses take the base key without a uniqueness check.
                key = XdBaseRole.keyFromName(name, this is XdRole)
            }
        }
    }
}
