/*
 * Finds every default role and role whose stored teamRole property equals true and sets that
 * property to null on each. It works through the entity store's query engine by property name, not
 * through typed properties. Afterwards it logs how many roles were affected and lists them.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import mu.KLogging

class RemoveTeamRoleMigration : MigrationImpl() {
    companion object : KLogging() {
        private const val TEAM_ROLE_PROPERTY = "teamRole"
    }

    override fun apply() {
        val queryEngine = XdDefaultRole.entityStore.queryEngine
        val teamDefaultRoles = queryEngine.query(XdDefaultRole.entityType, PropertyEqual(TEAM_ROLE_PROPERTY, true))
        val teamRoles = queryEngine.query(XdRole.entityType, PropertyEqual(TEAM_ROLE_PROPERTY, true))
        // The union is copied into a list before changing anything, because after the property is
        // set to null the entities would no longer match PropertyEqual.
        val list = queryEngine.union(teamDefaultRoles, teamRoles).toList()
        list.forEach {
            PrimitiveAssociationSemantics.set(it, TEAM_ROLE_PROPERTY, null)
        }
        logger.info { "Removed the $TEAM_ROLE_PROPERTY property from ${list.size} roles: ${list.joinToString()}" }
    }
}
