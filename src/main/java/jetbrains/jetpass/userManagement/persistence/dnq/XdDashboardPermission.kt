/*
 * Stores one dashboard permission: a dashboard, an authority holder and a permission string,
 * identified by a UUID. The factory sets the UUID, then links only the non-null arguments.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

class XdDashboardPermission(entity: Entity) : XdUUIDObject(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdDashboardPermission>("JPDashboardPermission") {

        val EDIT = "EDIT"

        /**
         * The dashboard and principal pair forms one composite index, giving at most one grant per
         * principal per dashboard.
         */
        override val compositeIndices = listOf(listOf(XdDashboardPermission::reference, XdDashboardPermission::principal))

        fun new(dashboard: XdDashboard?, principal: XdAuthorityHolder?, permission: String?): XdDashboardPermission {
            return new {
                initUUID()
                // A null dashboard or principal leaves that link unassigned.
                dashboard?.let { reference = it }
                principal?.let {this.principal = it }
                this.permission = permission
            }
        }
    }

    /**
     * The parent side of the dashboard's permissions children.
     */
    var reference: XdDashboard by xdParent(XdDashboard::permissions)

    /**
     * Deleting the principal also deletes this permission.
     */
    var principal by xdLink1(XdAuthorityHolder, onTargetDelete = OnDeletePolicy.CASCADE)

    var permission by xdStringProp()
}
