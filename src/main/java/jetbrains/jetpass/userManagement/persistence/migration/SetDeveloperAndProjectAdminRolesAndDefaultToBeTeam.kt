/*
 * Migration that marks the protected team roles as team roles: for each key in
 * XdRole.PROTECTED_TEAM_ROLE_KEYS, it finds the role with that key and the root service's default
 * role with that key, and sets the teamRole flag on each one found.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class SetDeveloperAndProjectAdminRolesAndDefaultToBeTeam : MigrationImpl() {
    override fun apply() {
        for (teamRoleKey in XdRole.PROTECTED_TEAM_ROLE_KEYS) {
            // teamRole is written directly on the underlying entity
            XdRole.all().firstOrNull(XdRole::key eq teamRoleKey)?.let {
                PrimitiveAssociationSemantics.set(it.entity, "teamRole", true)
            }
            // Only the default role tied to the root service is changed, and a missing role or
            // default role is skipped by the safe call.
            XdDefaultRole.all().firstOrNull((XdDefaultRole::key eq teamRoleKey) and (XdDefaultRole::service eq XdRoots.rootService))?.let {
                PrimitiveAssociationSemantics.set(it.entity, "teamRole", true)
            }
        }
    }
}
