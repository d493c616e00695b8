/*
 * Base for entities that hold project-scoped roles, stored as XdProjectRole children linked back
 * through holder. addRole, removeRole and hasRole work on direct roles by their project and role
 * pair. transitiveProjectRoles adds the roles of every parent holder that a subclass reports.
 * Dashboard permissions naming this holder as principal are exposed too.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.xdChildren0_N

/** Objects extending this class can act as user or user group and can encapsulate sequence of roles
 */
abstract class XdAuthorityHolder(entity: Entity) : XdUUIDObject(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdAuthorityHolder>("JPRoleHolder")

    val roles by xdChildren0_N(XdProjectRole::holder)

    abstract val name: String

    /**
     * findOrNew means adding the same project and role twice reuses the existing link.
     */
    fun addRole(project: XdProject, role: XdRole) =
        XdProjectRole.findOrNew(this@XdAuthorityHolder, project, role)

    fun removeRole(project: XdProject, role: XdRole) {
        val projectRole = XdProjectRole.find(
            this@XdAuthorityHolder, project, role).firstOrNull()
        // When no matching link exists, nothing is deleted.
        projectRole?.delete()
    }

    fun hasRole(role: XdRole, project: XdProject): Boolean =
        roles.filter { (it.project eq project) and (it.role eq role) }.any()

    /**
     * The fold starts from an empty query; with parents {G1, G2}, the result is G1.roles ∪
     * G2.roles ∪ this holder's own roles.
     */
    val transitiveProjectRoles: XdQuery<XdProjectRole> get() =
        (this.parentAuthorityHolders + this@XdAuthorityHolder).fold(XdProjectRole.emptyQuery()) {
            accumulated, that -> accumulated.union(that.roles)
        }

    abstract val parentAuthorityHolders: Set<XdAuthorityHolder>

    val sharedDashboards: XdQuery<XdDashboardPermission>
        get() = query(XdDashboardPermission, XdDashboardPermission::principal eq this@XdAuthorityHolder)
}
