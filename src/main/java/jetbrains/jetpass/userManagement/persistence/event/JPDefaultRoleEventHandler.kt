/*
 * Reports a change to a default role as a change to its service's defaultRoles collection. The
 * shared aggregation logic comes from AggregationEventHandler, and this class supplies the parent,
 * the database field name and the collection (non-scalar) flag.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class JPDefaultRoleEventHandler : AggregationEventHandler<XdService, XdDefaultRole>() {
    override var isFieldScalar: Boolean = false
        private set

    override fun getFieldName(child: XdDefaultRole): String = XdService::defaultRoles.getDBName(XdService)

    /**
     * The parent is always the role's own service.
     */
    override fun getParent(child: XdDefaultRole): XdService = child.service

    override fun isApplicable(change: TransientEntityChange): Boolean = change.snapshotEntity.wrapper is XdDefaultRole
}
