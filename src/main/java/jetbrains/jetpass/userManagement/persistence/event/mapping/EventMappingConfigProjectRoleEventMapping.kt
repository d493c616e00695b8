/*
 * Registers the XdProjectRole-to-ProjectRole event mapping on a supplied builder: the UUID-object
 * mapping plus one property.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

internal object EventMappingConfigProjectRoleEventMapping : (TypeDescriptorBuilder<XdProjectRole, ProjectRole>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdProjectRole, ProjectRole>) {
        builder.mapUUIDObject()
        // The names differ across this pair, since the persistent holder property is matched to
        // the API getOwner getter.
        builder.map(XdProjectRole::holder, ProjectRole::getOwner)
    }
}
