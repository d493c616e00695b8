/*
 * Stores a named JSON document owned by a user as a persistent entity, with per-user dashboard
 * entries and permissions attached as children. The companion's new assigns a UUID before copying
 * in the arguments.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdDashboard(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDashboard>("JPDashboard") {
        fun new(
            name: String?,
            owner: XdBaseUser,
            data: String?
        ): XdDashboard {
            return new {
                initUUID()
                // A null name or data is skipped rather than assigned, so that property stays
                // unset.
                name?.let { this.name = it }
                this.owner = owner
                data?.let { json = it }
            }
        }
    }

    var name by xdRequiredStringProp()
    /**
     * If the owning user is deleted, this dashboard is deleted too. If this dashboard is deleted,
     * the link is only cleared.
     */
    var owner by xdLink1(XdBaseUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    var json by xdRequiredStringProp()

    val userDashboards by xdChildren0_N(XdUserDashboard::reference)
    val permissions by xdChildren0_N(XdDashboardPermission::reference)
}
