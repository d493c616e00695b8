/*
 * Registers the XdRole-to-Role event mapping on a supplied builder: the UUID-object mapping plus
 * the global property.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

internal object EventMappingConfigRoleEventMapping : (TypeDescriptorBuilder<XdRole, Role>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdRole, Role>) {
        builder.mapUUIDObject()
        // The global property is given null rather than a Role getter.
        builder.map(XdRole::global, null)
    }
}
