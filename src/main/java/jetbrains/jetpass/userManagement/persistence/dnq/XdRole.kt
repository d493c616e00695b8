/*
 * Defines the persisted role entity, stored as "JPRole" and indexed separately by key and by name,
 * with lookups for the two protected team roles. Flush and delete hooks check the key as it was
 * before pending edits, so protected roles keep their key and cannot be removed. Merging folds
 * other roles into this one: each goes through the Spring-provided merge handlers, is deleted with
 * a MERGE action, and then non-empty arguments overwrite this role's attributes.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.merge.role.RoleMergeHandlers
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import mu.KotlinLogging

class XdRole(entity: Entity) : XdBaseRole(entity) {
    override val presentation: String
        get() = key

    companion object : XdUUIDObjectNaturalEntityType<XdRole>("JPRole") {
        // Keys of the roles that may be neither re-keyed nor deleted
        val PROTECTED_TEAM_ROLE_KEYS = setOf("project-admin", "developer")

        override val compositeIndices = listOf(
            listOf(XdRole::key),
            listOf(XdRole::name)
        )

        val projectAdminRole: XdRole?
            get() = all().firstOrNull(XdRole::key eq "project-admin")

        val developerRole: XdRole?
            get() = all().firstOrNull(XdRole::key eq "developer")

        /**
         * A null argument leaves that property unassigned; the UUID is set first.
         */
        fun new(key: String? = null, name: String? = null): XdRole = new {
            initUUID()
            key?.let { this.key = it }
            name?.let { this.name = it }
            logger.info("new role: $key - $name")
        }

        fun byPermission(permission: XdPermission): XdQuery<XdRole> = XdRole.query(XdRole::permissions contains permission)
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // The old value catches a rename such as "developer" to "dev", and hasChanges confirms the
        // key really moved.
        val key = getOldValue(XdRole::key)
        if (key in PROTECTED_TEAM_ROLE_KEYS && hasChanges(XdRole::key)) {
            throwUserConstraintValidationException("Key of the role [$key] $name cannot be changed")
        }
    }

    override fun destructor() {
        // The pre-edit key is checked, so changing the key in the same transaction before deleting
        // does not avoid the check.
        val key = getOldValue(XdRole::key)
        if (key in PROTECTED_TEAM_ROLE_KEYS) {
            throwUserConstraintValidationException("Role [$key] $name cannot be deleted")
        }
        super.destructor()
    }

    fun merge(others: Iterable<XdRole>, key: String?, name: String?, description: String?) {
        // With nothing to merge, the key, name and description arguments are ignored.
        if (others.none()) return
        others.forEach { merge(it) }
        // An empty string is treated like null and keeps the current value.
        key?.takeIf { it.isNotEmpty() }?.let { this.key = it }
        name?.takeIf { it.isNotEmpty() }?.let { this.name = it }
        description?.takeIf { it.isNotEmpty() }?.let { this.description = it }
    }

    private fun merge(removedRole: XdRole) {
        roleMergeHandlers.merge(removedRole, this)
        removedRole.delete(this, XdMergeAction.MERGE)
    }
}

private val roleMergeHandlers by SpringUtils.bean<RoleMergeHandlers>()

private val logger = KotlinLogging.logger {}
