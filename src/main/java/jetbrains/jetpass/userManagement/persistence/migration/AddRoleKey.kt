/*
 * Migration that gives every role whose key is null a key built by XdBaseRole.keyFromName from a
 * chosen name and from whether the role is an XdRole. For an XdRole whose name is not one of the
 * four default names, the name is taken from the old value of a "name" change in the role's
 * events, but only if that old value is a default name.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class AddRoleKey : MigrationImpl() {
    private val defaultRoleNames = setOf("System Admin", "Project Admin", "Developer", "Observer")

    override fun apply() {
        // Only roles with a null key are selected, so roles that already have a key are left
        // untouched.
        doUnit("Processed %d roles", { XdBaseRole.query(XdBaseRole::key eq null) }) { role ->
            role.key = XdBaseRole.keyFromName(getHistoricalRoleName(role), role is XdRole)
        }
    }

    // A renamed default role is recognised by the old name recorded in its change events
    private fun getHistoricalRoleName(role: XdBaseRole): String {
        val roleName: String
        if (role is XdRole) {
            // A current name that is already a default name is used as is, with no event lookup.
            roleName = if (defaultRoleNames.contains(role.name)) {
                role.name
            } else {
                with(role) {
                    // For example, a role now named "Lead Dev" whose event records the old value
                    // "Developer" gets a key derived from "Developer"; if no event yields a
                    // default name, the elvis falls back to the current name.
                    XdEvent.query(XdEvent::targetId eq uuid)
                        .asSequence()
                        .mapNotNull {
                            (it.apiChanges
                                .asSequence()
                                .filterIsInstance<PropertyChangeData>()
                                .firstOrNull { d -> d.fieldName == "name" }?.oldValue as String?)
                                ?.takeIf { roleName -> defaultRoleNames.contains(roleName) }
                        }
                        .firstOrNull()
                    ?: this.name
                }
            }
        } else {
            // Roles that are not XdRole always use their current name.
            roleName = role.name
        }
        return roleName
    }
}
