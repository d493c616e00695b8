/*
 * Moves each project role's to-one "space" link to a link named "project" and then deletes the old
 * link, working on raw entity links.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import kotlinx.dnq.query.filter

class RenameJPProjectRoleProjectLink : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()

    override fun apply() {
        doUnit("Renamed links of %d projectRoles(s)",
                {
                    // Only roles that still have a space link are selected, so roles that are
                    // already moved or were never linked are skipped.
                    XdProjectRole.all().filter {
                        getSpace(it) != null
                    }
                },
                { projectRole ->
                    DirectedAssociationSemantics.setToOne(projectRole.entity, "project", getSpace(projectRole))
                    transientEntityStore.deleteLinksRefactoring(projectRole.entity, "space")
                })
    }

    /**
     * Reads the raw "space" link and gives null when the role has none.
     */
    fun getSpace(projectRole: XdProjectRole): Entity? {
        return AssociationSemantics.getToOne(projectRole.entity, "space")
    }
}
