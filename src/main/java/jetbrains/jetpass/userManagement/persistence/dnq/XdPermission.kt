package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.onPermissionCreate
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdPermission(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPermission>("JPPermission") {
        /**
         * Permission keys are indexed together with their service, so the same key may repeat
         * across services but the pair is looked up as one.
         */
        override val compositeIndices: List<List<KMutableProperty1<XdPermission, *>>> = listOf(listOf(XdPermission::service, XdPermission::key))
        val CREATE: String = "create"
        val READ: String = "read"
        val UPDATE: String = "update"
        val DELETE: String = "delete"
        val ADMIN: String = "admin"

        /**
         * Leaving key null skips the assignment, so the required key must be set before the entity
         * is flushed.
         */
        fun new(key: String? = null): XdPermission {
            return XdPermission.new {
                // The UUID is assigned inside the creation block, before any key, so every
                // permission gets one at construction.
                initUUID()
                key?.let { this@new.key = key }
            }
        }
    }

    var key by xdRequiredStringProp(false)
    var name by xdRequiredStringProp(dbName = "displayName")
    var description: String? by xdStringProp(false)
    var entityType: String? by xdStringProp(false)
    var global by xdBooleanProp()

    override val presentation: String
        get() = "${service.name}/$key"

    var operationType: String? by xdStringProp(false)
    var service: XdService by xdParent(XdService::permissions)

    override fun beforeFlush() {
        super.beforeFlush()

        // Only runs on the first flush of a newly created permission, not on later updates.
        if (isNew) onPermissionCreate(this)
    }
}
