package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdProjectRole(entity: Entity) : XdUUIDObject(entity) {

    override fun getPresentation(): String {
        return "${project.name} <-> ${role.key}"
    }


    /**
     * Owned by the holder through its roles collection.
     */
    var holder: XdAuthorityHolder by xdParent(XdAuthorityHolder::roles)

    /**
     * Deleting the project or role deletes this entity too.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    var role by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)


    companion object : XdUUIDObjectNaturalEntityType<XdProjectRole>("JPProjectRole") {

        // Reuses the entity matching all three of holder, project and role, so repeated calls
        // create no duplicate grant; only a new entity runs the block below.
        fun findOrNew(
                principal: XdAuthorityHolder,
                project: XdProject,
                role: XdRole
        ): XdProjectRole =
                findOrNew(find(principal, project, role)) {
                    // The UUID is assigned before the links so the new entity has its identity
                    // from the start.
                    initUUID()
                    this.holder = principal
                    this.project = project
                    this.role = role
                }

        fun find(principal: XdAuthorityHolder, project: XdProject, role: XdRole): XdQuery<XdProjectRole> =
                query((XdProjectRole::holder eq principal)
                        and (XdProjectRole::project eq project)
                        and (XdProjectRole::role eq role))

    }

}
