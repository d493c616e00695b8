/*
 * Describes XdDefaultRole for the event mapping through mapUUIDObject, followed by its global and
 * service properties, each mapped with a null second argument.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole

internal object DefaultRoleEventMapping : (TypeDescriptorBuilder<XdDefaultRole, out Role>) -> Unit {

    override fun invoke(builder: TypeDescriptorBuilder<XdDefaultRole, out Role>) {

        builder.mapUUIDObject()
        builder.map(XdDefaultRole::global, null)
        builder.map(XdDefaultRole::service, null)
    }
}
