/*
 * Defines a persisted default role that belongs to one parent service and is identified by a UUID
 * plus an optional key. A composite index pairs service with key. It is created only through the
 * companion's new.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdParent
import mu.KotlinLogging
import kotlin.reflect.KMutableProperty1

private val logger = KotlinLogging.logger {}

class XdDefaultRole(entity: Entity) : XdBaseRole(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDefaultRole>("JPDefaultRole") {
        override val compositeIndices: List<List<KMutableProperty1<XdDefaultRole, out Any?>>> =
            listOf(listOf(XdDefaultRole::service, XdDefaultRole::key))

        fun new(service: XdService, key: String?, name: String?) =
            new {
                initUUID()
                this.service = service
                // A null key or name leaves that property unset instead of writing null; the log
                // line still prints whatever was passed.
                if (key != null) {
                    this.key = key
                }
                if (name != null) {
                    this.name = name
                }
                logger.info { "new default role: $name [$key]" }
            }
    }

    /**
     * A service named svc with key admin presents as svc/admin.
     */
    override val presentation: String get() = "${service.name}/$key"

    var service: XdService by xdParent(XdService::defaultRoles)
}
